package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Opens the per-review popup menu for a row whose tag is a Review. Other tags are ignored.
 */
final class ReviewMenuClickListener implements View.OnClickListener
{
    private ReviewsFragment fragment;

    ReviewMenuClickListener( final ReviewsFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick( final View view )
    {
        if ( view.getTag() instanceof Review )
        {
            Review review = ( Review ) view.getTag();
            try
            {
                //create a popup menu at view position
                android.support.v7.widget.ct popup = new android.support.v7.widget.ct( view.getContext(), view );

                popup.b();
                popup.c();

                if ( popup.a() instanceof android.support.v7.widget.cf )
                {
                    android.support.v7.widget.cf m = ( android.support.v7.widget.cf ) popup.a();
                    m.a().c();
                }

                // The listener gets this row's view and Review so the chosen action applies to
                // that review.
                popup.a( new ReviewMenuListener( fragment, view, review ) );
            }
            catch ( Exception ex )
            {
                // Errors while building the menu are logged with the view's own context.
                BookWriterTools.logException( view.getContext(), "FragmentReviews.showPopupFor", ex );
            }
        }
    }
}
