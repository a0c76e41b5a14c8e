/*
 * Shows a short toast with the given message, using the activity held by the send runnable that
 * posted it.
 */
package com.torleren.bookwriter.activities;

import android.widget.Toast;

final class FeedbackToastRunnable implements Runnable {
    private FeedbackSendRunnable runner;
    private final String message;
    
    FeedbackToastRunnable(FeedbackSendRunnable runner, String message){
        this.runner = runner;
        this.message = message;
    }
    
    @Override
    public void run() {
        Toast.makeText(runner.activity , message, 
                Toast.LENGTH_SHORT).show();
    }
}
