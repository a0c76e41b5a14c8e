package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.model2.ObjectResult;

/**
 * Refreshes the content like the success path. result.error may be NoError when the server value
 * was non-zero.
 */
final class ReportErrorToast implements Runnable {
    private final ObjectResult result;
    private ReportBookTask task;

    ReportErrorToast(ReportBookTask task, ObjectResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        BookWriterTools.showErrorCode(task.activity, task.activity.getString(R.string.error_reporting_book), result.error);
        ActivityStoryBase.refreshContent(task.activity);
    }
}
