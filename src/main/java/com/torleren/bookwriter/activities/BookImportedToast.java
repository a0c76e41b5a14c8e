/*
 * Shows the short book-imported toast on the activity of the BookImportClickListener that posts it
 * to the UI thread after an import.
 */
package com.torleren.bookwriter.activities;

import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class BookImportedToast implements Runnable {
    private BookImportClickListener task;

    BookImportedToast(BookImportClickListener task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, task.activity.getString(R.string.book_imported), Toast.LENGTH_SHORT).show();
    }
}
