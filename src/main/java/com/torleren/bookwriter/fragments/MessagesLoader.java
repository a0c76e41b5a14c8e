/*
 * Fetches the user's messages with the stored id and password and reports back through the
 * fragment's handler. On success the items are stored in fragment.messages before the arg1 1
 * message is sent, so the handler sees the new list. On failure it sends arg1 0 with the error
 * code and text. With no stored user id it sends arg1 1 without touching messages, so any earlier
 * list is shown again.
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

final class MessagesLoader implements Runnable {
    private MessagesFragment fragment;

    MessagesLoader(MessagesFragment owner) {
        fragment = owner;
    }

    public final void run() {
        Activity activity = null;
        try {
            // When the fragment is no longer added, no message is sent and the handler makes no
            // update.
            if (fragment.isAdded() && !fragment.isDetached()) {
                //noinspection ConstantConditions
                activity = fragment.getActivity();

                String userId = MyApplication.getUserId(activity);
                String password = MyApplication.getPassword(activity);

                Message message = fragment.handler.obtainMessage();
                if (userId != null) {
                    ListResult messageListResult = WebInterface.userGetMessages(activity, userId, password);
                    if (messageListResult.code != ErrorCode.NoError) {
                        message.arg1 = 0;
                        message.obj = new Object[]{messageListResult.code, activity.getString(R.string.error_get_messages)};
                    } else {
                        fragment.messages = messageListResult.items;
                        message.arg1 = 1;
                        message.arg2 = 2;
                    }
                } else {
                    message.arg1 = 1;
                    message.arg2 = 2;
                }
                fragment.handler.sendMessage(message);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentMessages.getMessages", e);
        }
    }
}
