/*
 * Sends a story report, with a reason index and a comment, for the activity's current storyId
 * using the stored credentials. The report counts as accepted only when the call returns NoError
 * and a value of 0. Either outcome runs its follow-up on the UI thread.
 */
package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;

final class ReportBookTask implements Runnable {
    final ActivityStoryBase activity;
    private final String comment;
    private final int reason;

    ReportBookTask(ActivityStoryBase activity, int reason, String comment) {
        this.activity = activity;
        this.reason = reason;
        this.comment = comment;
    }

    @Override
    public final void run() {
        String email = MyApplication.getUserId(activity);
        String password = MyApplication.getPassword(activity);
        ObjectResult result = WebInterface.storyReport(activity, email, password, activity.storyId, reason, comment);
        // Runs before the result is checked, so the reporting state is cleared on both outcomes.
        activity.clearReporting();
        if ((result.code == ErrorCode.NoError) && ((Integer) result.value == 0))
            activity.runOnUiThread(new BookReportedToast(this));
        else
            activity.runOnUiThread(new ReportErrorToast(this, result));
    }
}
