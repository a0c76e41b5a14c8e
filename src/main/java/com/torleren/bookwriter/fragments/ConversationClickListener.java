/*
 * Handles a tap on a reviewer's conversation control in the reviews list. The tapped view's tag
 * holds a String array with the user id first and the user name second. Those values, together
 * with the fragment's story id, are passed to the hosting ActivityReviewsBase's submitReview.
 * Nothing happens when the fragment has no book id, when the tag is not a String array, or when
 * the user id is null.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityReviewsBase;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ConversationClickListener implements View.OnClickListener
{
    private ReviewsFragment fragment;

    ConversationClickListener( final ReviewsFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick( final View view )
    {
        // bookId stays -1 when the fragment was opened by story id rather than by book id, so taps
        // are ignored in that mode.
        if ( fragment.bookId != -1 && view.getTag() instanceof String[] )
        {
            String[] values = ( String[] ) view.getTag();

            String storyId = fragment.storyId;
            String userId = values[0];
            String userName = values[1];

            if ( userId != null )
            {
                FragmentActivity context = null;
                try
                {
                    // The activity is only fetched while the fragment is attached, and a host of
                    // any type other than ActivityReviewsBase ignores the tap.
                    if ( fragment.isAdded() && !fragment.isDetached() )
                    {
                        context = fragment.getActivity();

                        if ( context instanceof ActivityReviewsBase )
                        {
                            ( ( ActivityReviewsBase ) context ).submitReview( storyId, userId, userName );
                        }
                    }
                }
                catch ( final Exception ex )
                {
                    BookWriterTools.logException( context, "FragmentReviews.loadConversation", ex );
                }
            }
        }
    }
}
