/*
 * Shows the short file-not-found toast on the book-list activity; as a Runnable it can be posted
 * with runOnUiThread from a background thread.
 */
package com.torleren.bookwriter.activities;

import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class FileNotFoundToast implements Runnable {
    private ActivityBookListBase activity;

    FileNotFoundToast(ActivityBookListBase activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, activity.getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
    }
}
