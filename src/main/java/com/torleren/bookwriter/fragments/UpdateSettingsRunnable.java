/*
 * Saves a book's collaboration permissions. It reads the publish-under spinner position and the
 * two owner-only checkboxes from the collaborate fragment and copies them into the Book. It then
 * sends them to the server with the stored credentials. On success, the returned version and the
 * settings are written to the local database and the handler gets arg1 1. Otherwise the handler
 * gets arg1 0 with the error code and the update-settings error text.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

final class UpdateSettingsRunnable implements Runnable {
    private CollaborateFragment owner;
    private final Book item;

    UpdateSettingsRunnable(CollaborateFragment owner, Book book) {
        this.owner = owner;
        this.item = book;
    }

    public final void run() {
        if ((owner.isAdded()) && (!owner.isDetached())) {
            Activity localFragmentActivity = owner.getActivity();
            String userId = MyApplication.getUserId(localFragmentActivity);
            String password = MyApplication.getPassword(localFragmentActivity);
            // The Book is changed before the request, so after a failed request the in-memory Book
            // holds the new values while the database keeps the old ones.
            item.collaborationPublishUnder = owner.publishUnderSpinner.getSelectedItemPosition();
            // Each checkbox is stored as an int: 1 when checked, 0 when not.
            item.collaborationOnlyAuthorPublish = ((owner).onlyOwnerPublishCheckBox.isChecked() ? 1 : 0);
            item.collaborationOnlyAuthorUnpublish = ((owner).onlyOwnerUnpublishCheckBox.isChecked() ? 1 : 0);
            ObjectResult localObjectResult = WebInterface.collaborationUpdateSettings(localFragmentActivity, userId, password, item.collaborationId, item.collaborationPublishUnder, item.collaborationOnlyAuthorPublish, item.collaborationOnlyAuthorUnpublish);
            Message localMessage = owner.handler.obtainMessage();
            if (localObjectResult.code == ErrorCode.NoError) {
                // The server's returned Integer becomes collaborationVersion and is saved together
                // with the three settings for this bookId.
                item.collaborationVersion = ((Integer)localObjectResult.value).intValue();
                BookDatabaseHelper.getInstance(localFragmentActivity).updateCollaborationPermissions(item.bookId, item.collaborationPublishUnder, item.collaborationOnlyAuthorPublish, item.collaborationOnlyAuthorUnpublish, item.collaborationVersion);
                localMessage.arg1 = 1;
            } else {
                localMessage.arg1 = 0;
                localMessage.obj = new Object[]{localObjectResult.code, localFragmentActivity.getString(R.string.error_collaboration_update_settings)};
            }
            owner.handler.sendMessage(localMessage);
        }
    }
}
