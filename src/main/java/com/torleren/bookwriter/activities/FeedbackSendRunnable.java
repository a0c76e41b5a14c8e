/*
 * Sends the email and text from the FeedbackFragment in the container. It blocks until
 * sendFeedback returns, then posts any UI work with runOnUiThread. A NoError transport result
 * counts as delivered only when the reply text matches exactly. A delivered message shows a toast
 * and finishes the activity. A rejected one shows a toast and reports failure. A transport error
 * is handed to FeedbackErrorRunnable.
 */
package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.fragments.FeedbackFragment;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.TextResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class FeedbackSendRunnable implements Runnable {
    final ActivityFeedback activity;
    
    FeedbackSendRunnable(ActivityFeedback activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        FeedbackFragment ff = (FeedbackFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        String mailAddress = ff.getEmail();
        String feedback = ff.getFeedbackText();
        TextResult result = BookWriterTools.sendFeedback(activity, mailAddress, feedback);
        if(result.code == ErrorCode.NoError){
            String message = null;
            boolean finished = false;
            // Any other reply body, even with NoError, is treated as not accepted and leaves the
            // activity open.
            if(result.text.equals("{\"d\":\"Success\"}")){
                message = activity.getString(R.string.feedback_sent);
                finished = true;
            }
            else{
                message = activity.getString(R.string.feedback_error);
                finished = false;
            }
            activity.runOnUiThread(new FeedbackToastRunnable(this, message));
            if(finished){
                activity.finish();
            }
            else{
                activity.runOnUiThread(new FeedbackFinishRunnable(this));
            }
        }
        else{
            activity.runOnUiThread(new FeedbackErrorRunnable(this, result));
            
        }
        // Sending is over after either outcome; a failure hides the progress on the UI thread.
        activity.isSending = false;
    }
}
