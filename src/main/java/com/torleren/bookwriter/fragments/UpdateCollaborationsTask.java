/*
 * Pulls the server copy of each collaborative book, merges it into the local database, then asks
 * the fragment to refresh. For every UpdateItem it fetches the collaboration by id, decompresses
 * its base64 text into JSON, builds a Book and imports it against the local book. It also saves
 * the cover when the remote book has one. Items whose fetch returns an error code are collected
 * and offered for retry in a dialog posted to the UI thread.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Collaboration;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that updates the local collaborations with any changes on the server.
 * 
 */
final class UpdateCollaborationsTask implements Runnable {

    private final Activity activity;
    private final ArrayList updates;
    /**
     * Package-visible because RetryUpdateDialogListener reaches the fragment through
     * UpdateFailuresDialogTask.task.
     */
    FragmentBookList fragment;

    UpdateCollaborationsTask(FragmentBookList fragment, Activity activity,
            ArrayList updates) {
        this.fragment = fragment;
        this.activity = activity;
        this.updates = updates;
    }

    @Override
    public final void run() {
        String userId = MyApplication.getUserId(activity);
        // Without a stored user id, no request is made and no refresh is sent.
        if (userId == null) {
            return;
        }
        
        String password = MyApplication.getPassword(activity);

        // local collaborations that didn't get sorted
        ArrayList failedUpdates = new ArrayList();

        // Every element must be an UpdateItem; the cast is checked only as each element is read.
        for (UpdateItem i : (ArrayList<UpdateItem>) updates) {
            try {
                ObjectResult remoteStoryResults = WebInterface
                        .collaborationGet(activity, userId, password,
                                i.remoteBook.collaborationId);
                if (remoteStoryResults.code == ErrorCode.NoError) {

                    String b = BookWriterTools
                            .decompressFromBase64(((Collaboration) remoteStoryResults.value).text);
                    JSONObject o = new JSONObject(b);
                    Book remoteBookContents = new Book(activity, o);
                    BookDatabaseHelper db = BookDatabaseHelper
                            .getInstance(activity);
                    db.importCollaboration(i.localBook, remoteBookContents,
                            i.remoteBook);

                    // check for cover photo
                    if (remoteBookContents.hasCoverImage()) {
                        FragmentBookList.saveCollaborationCover(activity, remoteBookContents);
                    }

                } else {
                    // Only server error codes mark an item for retry. An exception in the body
                    // above is logged, and that item is neither imported nor retried.
                    failedUpdates.add(i);
                }

            } catch (Exception e) {
                BookWriterTools.logException(activity,
                        "BW.FragmentBookList.updateCollaborations.loop", e);
            }
        } // end For Loop

        // Show a prompt if any updates failed
        if (failedUpdates.size() > 0) {
            activity.runOnUiThread(new UpdateFailuresDialogTask(this, activity,
                    failedUpdates));
        }

        // refresh screen
        Message message = fragment.refreshHandler.obtainMessage();
        message.arg1 = 1; // run refreshHandler
        fragment.refreshHandler.sendMessage(message);
    }

}
