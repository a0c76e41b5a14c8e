/*
 * Dialog button handler that calls sendEmail on the feedback activity, whatever button index it
 * receives.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;

final class FeedbackCancelListener implements DialogInterface.OnClickListener {
    private ActivityFeedback feedbackActivity;
    
    FeedbackCancelListener(ActivityFeedback feedbackActivity){
        this.feedbackActivity = feedbackActivity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        feedbackActivity.sendEmail();
    }
}
