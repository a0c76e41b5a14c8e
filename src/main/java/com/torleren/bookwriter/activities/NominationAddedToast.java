/*
 * Shows the short nomination-added toast on the activity of the NominateBookTask, which posts it
 * to the UI thread after a successful nomination.
 */
package com.torleren.bookwriter.activities;

import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class NominationAddedToast implements Runnable {
    private NominateBookTask task;

    NominationAddedToast(NominateBookTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity, task.activity.getString(R.string.nomination_added), Toast.LENGTH_SHORT).show();
    }
}
