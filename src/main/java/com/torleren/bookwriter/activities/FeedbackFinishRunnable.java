package com.torleren.bookwriter.activities;

/**
 * Lets the FeedbackActivity handle a feedback that was not accepted.
 */
final class FeedbackFinishRunnable implements Runnable {

    private FeedbackSendRunnable runner;

    FeedbackFinishRunnable(FeedbackSendRunnable runner) {
        this.runner = runner;
    }

    @Override
    public void run() {
        // Posted when the server replied without an error code but did not report success.
        runner.activity.onFeedbackFailed();
    }
}
