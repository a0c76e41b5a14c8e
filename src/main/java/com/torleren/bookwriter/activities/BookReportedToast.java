/*
 * ReportBookTask posts this through runOnUiThread once the server accepts a report, so the toast
 * and the progress-bar change run on the UI thread.
 */
package com.torleren.bookwriter.activities;

import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

/**
 * Confirms the report, then hides the progress bar.
 */
final class BookReportedToast implements Runnable {
    private ReportBookTask task;

    BookReportedToast(ReportBookTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, task.activity.getString(R.string.book_reported), Toast.LENGTH_SHORT).show();
        task.activity.hideProgressBar();
    }
}
