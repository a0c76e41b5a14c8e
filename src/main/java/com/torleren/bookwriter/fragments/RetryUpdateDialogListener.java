/*
 * Retry handler for the dialog that UpdateFailuresDialogTask shows. On click it passes the failed
 * UpdateItems back to FragmentBookList.updateCollaborations, reaching the fragment through the
 * parent task's UpdateCollaborationsTask.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

final class RetryUpdateDialogListener implements DialogInterface.OnClickListener {
    
    private final Activity activity;
    private final ArrayList failedUpdates;
    private UpdateFailuresDialogTask parentTask;
    
    RetryUpdateDialogListener(UpdateFailuresDialogTask parentTask, Activity activity, ArrayList failedUpdates) {
        this.parentTask = parentTask;
        this.activity = activity;
        this.failedUpdates = failedUpdates;
    }

    /**
     * Which button was pressed is not checked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which){
     // retry any failed updates
             FragmentBookList.updateCollaborations(parentTask.task.fragment, activity, failedUpdates);
    }

}
