/*
 * Runs on the UI thread, posted by UpdateCollaborationsTask, to show a yes/no dialog about failed
 * collaboration updates. Its retry choice hands the same failed list to a
 * RetryUpdateDialogListener.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * Display a messagebox prompting the user to retry updating any failed
 * book updates.
 * 
 */
final class UpdateFailuresDialogTask implements Runnable {
    
    private final Activity activity;
    private final ArrayList failedUpdates;
    UpdateCollaborationsTask task;
    
    UpdateFailuresDialogTask(UpdateCollaborationsTask task, Activity activity, ArrayList failedUpdates) {
        this.task = task;
        this.activity = activity;
        this.failedUpdates = failedUpdates;
    }

    @Override
    public final void run() {
        
        // The listener keeps a reference to this task so it can reach the fragment through
        // task.fragment; the other choice gets no listener.
        DialogInterface.OnClickListener retryListener = new RetryUpdateDialogListener(this, activity, failedUpdates);
        
        // do on UI Thread
        BookWriterTools.showYesNoDialog(activity,
                activity.getString(R.string.update_failures),
                activity.getString(R.string.update_failures_detail), true,
                retryListener, null);
        
    }

}
