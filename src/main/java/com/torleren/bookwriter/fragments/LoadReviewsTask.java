/*
 * Runs off the UI thread to fetch the ratings for the fragment's story from the web service, using
 * the logged-in user's id and stored password. On success it stores the returned items in
 * fragment.reviews before sending MessageSuccess, so ReviewsHandler can rebuild the list from
 * them. On failure it sends MessageError carrying an ErrorCode and message pair.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class LoadReviewsTask implements Runnable
{
    private ReviewsFragment fragment;

    LoadReviewsTask( final ReviewsFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        Activity context = null;
        try
        {
            if ( fragment.isAdded() && !fragment.isDetached() )
            {
                context = fragment.getActivity();

                // get logged in user details
                final String thisUser = MyApplication.getUserId( context );
                final String thisPassword = MyApplication.getPassword( context );

                // Without a logged-in user, a password or a story id, no message is posted, so
                // ReviewsHandler is never called for this load.
                if ( thisUser != null && thisPassword != null && fragment.storyId != null )
                {
                    final ListResult result = WebInterface.storyGetRatings( context, thisUser, thisPassword, fragment.storyId );

                    final Message msg = fragment.handler.obtainMessage();

                    if ( result.code == ErrorCode.NoError )
                    {
                        // reviews is written here on the worker thread and read on the UI thread
                        // by refreshList once the message has been delivered.
                        fragment.reviews = result.items;

                        msg.arg1 = ReviewsHandler.MessageSuccess;
                        msg.arg2 = 2;
                    }
                    else
                    {
                        msg.arg1 = ReviewsHandler.MessageError;
                        // ReviewsHandler casts this array back in this order: the ErrorCode at
                        // index 0 and the String at index 1.
                        msg.obj = new Object[] {result.code, context.getString( R.string.error_get_reviews )};
                    }

                    fragment.handler.sendMessage( msg );
                }
            }
        }
        catch ( final Exception ex )
        {
            BookWriterTools.logException( context, "BW.FragmentReviews.getReviews", ex );
        }
    }
}
