/*
 * Restarts collaboration updates for the items that failed. When the dialog button is pressed, it
 * calls FragmentBookList.updateCollaborations with the owning SyncCollaborationsPrompt's fragment,
 * the stored activity and the failed list.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Click listener to start a new update operation for failed updates.
 * 
 */
final class RetryUpdateClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final ArrayList failedUpdates;
    private SyncCollaborationsPrompt owner;

    RetryUpdateClickListener(SyncCollaborationsPrompt owner, Activity activity, ArrayList failedUpdates) {
        this.owner = owner;
        this.activity = activity;
        this.failedUpdates = failedUpdates;
    }

    /**
     * The button index is ignored, so any button wired to this listener starts the retry.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // retry failed updates
        FragmentBookList.updateCollaborations(owner.fragment, activity, failedUpdates);
    }

}
