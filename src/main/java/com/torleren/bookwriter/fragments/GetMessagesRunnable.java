/*
 * Loads one conversation off the UI thread and hands the outcome to the conversation fragment's
 * handler. It needs the fragment to be added, a stored user id and password, and a non-null
 * storyId; otherwise it returns without posting anything. On success it replaces owner.messages
 * with the server's items and posts arg1 1 with arg2 2. On failure it posts arg1 0 with the
 * returned error code and the get-messages error text. Exceptions are logged with a fixed tag.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class GetMessagesRunnable implements Runnable {
    private ConversationFragment owner;

    GetMessagesRunnable(ConversationFragment owner) {
        this.owner = owner;
    }

    public final void run() {
        Activity localActivity = null;
        try {
            if ((owner.isAdded()) && (!owner.isDetached())) {
                localActivity = owner.getActivity();
                String userId = MyApplication.getUserId(localActivity);
                String password = MyApplication.getPassword(localActivity);
                if ((userId != null) && (password != null)) {
                    if (owner.storyId != null) {
                        ListResult localListResult = WebInterface.userGetConversation(localActivity, userId, password, owner.storyId, owner.userId);
                        Message localMessage = owner.handler.obtainMessage();
                        if (localListResult.code == ErrorCode.NoError) {
                            // The list is assigned before the message is sent, so the handler
                            // already sees the new list when it runs.
                            owner.messages = localListResult.items;
                            localMessage.arg1 = 1;
                            localMessage.arg2 = 2;
                        } else {
                            localMessage.arg1 = 0;
                            localMessage.obj = new Object[] { localListResult.code, localActivity.getString(R.string.error_get_messages) };
                        }
                        owner.handler.sendMessage(localMessage);
                    }
                }
            }
        } catch (Exception localException) {
            BookWriterTools.logException(localActivity, "BW.FragmentConversation.getMessages", localException);
        }
    }
}
