/*
 * Opens a popup menu anchored on a review row's menu control when that view's tag is a Review.
 * Menu selections are handed to ReviewMenuListener together with the view and that review. Errors
 * while building or showing the popup are logged using the view's context.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.paid.R;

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
                android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu( view.getContext(), view );

                popup.inflate(R.menu.popup_review);
                popup.show();

                // When the popup's drag-to-open listener is a ForwardingListener, the popup it
                // wraps is shown as well.
                if ( popup.getDragToOpenListener() instanceof android.support.v7.widget.ForwardingListener )
                {
                    android.support.v7.widget.ForwardingListener m = ( android.support.v7.widget.ForwardingListener ) popup.getDragToOpenListener();
                    m.getPopup().show();
                }

                // The listener is attached after show(); a selection still reaches it because
                // selections arrive later as user input on the UI thread.
                popup.setOnMenuItemClickListener( new ReviewMenuListener( fragment, view, review ) );
            }
            catch ( Exception ex )
            {
                BookWriterTools.logException( view.getContext(), "FragmentReviews.showPopupFor", ex );
            }
        }
    }
}
