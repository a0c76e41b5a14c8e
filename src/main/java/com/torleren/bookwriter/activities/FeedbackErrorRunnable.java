/*
 * Shows an error toast on the UI thread with the feedback error text and the failed result's error
 * code. It then tells the feedback activity that sending failed.
 */
package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.model2.TextResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class FeedbackErrorRunnable implements Runnable {
    private FeedbackSendRunnable runner;
    private final TextResult result;
    
    FeedbackErrorRunnable(FeedbackSendRunnable runner, TextResult result){
        this.runner = runner;
        this.result = result;
    }

    @Override
    public void run() {
        BookWriterTools.showErrorToast(runner.activity,
                runner.activity.getString(R.string.error_feedback),
                result.code);
        runner.activity.onFeedbackFailed();
    }
}
