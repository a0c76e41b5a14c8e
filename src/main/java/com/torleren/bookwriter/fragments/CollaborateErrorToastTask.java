/*
 * Shows a long toast with the error_collaborate_next_time message. CollaborateBookTask posts it to
 * the UI thread when collaborating a book fails.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class CollaborateErrorToastTask implements Runnable {

    private CollaborateBookTask task;
    
    CollaborateErrorToastTask(CollaborateBookTask t) {
        task = t;
    }
    
    @Override
    public final void run() {
        Activity activity = null;
        try {
            // The activity is read when the toast runs, not when it was posted, so an exception
            // here is caught and logged.
            activity = task.fragment.getActivity();
            Toast toast = Toast.makeText(activity, activity.getString(R.string.error_collaborate_next_time), Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentBookList.collaborateBook.Thread.Runnable", e);
        }
    }

}
