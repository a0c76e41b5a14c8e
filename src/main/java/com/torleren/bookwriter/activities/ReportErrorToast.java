package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.model2.ObjectResult;

/**
 * Hides the progress bar like the success path. result.code may be NoError when the server value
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
        BookWriterTools.showErrorToast(task.activity, task.activity.getString(R.string.error_reporting_book), result.code);
        task.activity.hideProgressBar();
    }
}
