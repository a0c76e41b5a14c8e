/*
 * Worker-thread job for RateStoryFragment that reads the review text and star rating from the
 * dialog's widgets. It sends them to the web service along with the story id, the version and the
 * logged-in user's credentials. It then posts MessageSuccess or MessageError to RateStoryHandler.
 * Nothing is sent once the fragment is no longer attached.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.MyApplication;

final class SubmitReviewTask implements Runnable
{
    private RateStoryFragment fragment;

    SubmitReviewTask( final RateStoryFragment fragment )
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        if ( fragment.isAdded() && !fragment.isDetached() )
        {
            Activity context = fragment.getActivity();

            // get logged in user details
            final String thisUser = MyApplication.getUserId( context );
            final String thisPassword = MyApplication.getPassword( context );

            final String review = fragment.reviewText.getText().toString();

            // The cast drops any fractional stars; for example, a rating of 3.5 is sent as 3.
            final int rating = ( int ) fragment.ratingBar.getRating();

            final ObjectResult result = WebInterface.storyRatingInsert( context, thisUser, thisPassword, fragment.storyId, fragment.version, rating, review );

            // send success/failure message to UI thread

            Message msg = fragment.handler.obtainMessage();

            if ( result.code == ErrorCode.NoError )
            {
                // successful
                msg.arg1 = RateStoryHandler.MessageSuccess;
            }
            else
            {
                // failed message
                msg.arg1 = RateStoryHandler.MessageError;
                // The error payload follows the ErrorCode-then-message layout that
                // RateStoryHandler unpacks.
                msg.obj = new Object[] {result.code, context.getString( R.string.error_insert_review )};
            }
            fragment.handler.sendMessage( msg );
        }
    }
}
