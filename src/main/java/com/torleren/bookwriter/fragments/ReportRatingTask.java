/*
 * Worker-thread job that reports one review to the web service with a chosen reason. It uses the
 * logged-in user's id and stored password plus the review's story id and user id. A successful
 * report marks the Review object as reported and posts MessageReportSuccess, so ReviewsHandler
 * rebuilds the list. A failure posts MessageError with an ErrorCode and message pair.
 */
package com.torleren.bookwriter.fragments;

import android.content.Context;
import android.os.Message;

import com.torleren.bookwriter.model.Review;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class ReportRatingTask implements Runnable
{
    private ReviewsFragment fragment;
    /**
     * The context is captured when the reason is chosen, and it is used for credentials and
     * strings regardless of the fragment's current state.
     */
    private final Context context;
    private final Review review;
    private final String reason;

    ReportRatingTask( final ReviewsFragment fragment, final Context context, final Review review, final String reason )
    {
        this.fragment = fragment;
        this.context = context;
        this.review = review;
        this.reason = reason;
    }

    @Override
    public final void run()
    {
        try
        {
            //get logged in user details
            final String userId = MyApplication.getUserId( context );
            final String hashedPassword = MyApplication.getPassword( context );

            //report the rating
            final ObjectResult result = WebInterface.ratingReport( context, userId, hashedPassword, review.storyId, review.userId, reason );

            // send success/failure message to UI thread
            Message msg = fragment.handler.obtainMessage();

            if ( result.code == ErrorCode.NoError )
            {
                //successful
                review.reported = true;

                msg.arg1 = ReviewsHandler.MessageReportSuccess;
            }
            else
            {
                //failed message
                msg.arg1 = ReviewsHandler.MessageError;
                msg.obj = new Object[] {result.code, context.getString( R.string.error_report_rating )};
            }

            // Sent whatever state the fragment is in, since this task has no isAdded()/isDetached()
            // check.
            fragment.handler.sendMessage( msg );
        }
        catch ( Exception ex )
        {
            // If an exception occurs it is logged and no message is posted to the handler.
            BookWriterTools.logException( context, "FragmentReviews.reportRating", ex );
        }
    }
}
