/*
 * Turns MessagesLoader results into UI updates for the owning fragment, keyed on arg1. For 0, obj
 * holds an ErrorCode at index 0 and a message string at index 1, shown as an error toast; the list
 * is then redrawn and the progress bar hidden. For 1 the title is updated first, then the list and
 * the progress bar. Other arg1 values are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

final class MessagesHandler extends Handler {
    private MessagesFragment fragment;

    MessagesHandler(MessagesFragment owner) {
        fragment = owner;
    }

    public final void handleMessage(Message msg) {
        try {
            FragmentActivity activity;
            switch (msg.arg1) {
                case 0:
                    activity = fragment.getActivity();
                    // When getActivity() returns null the error box is skipped, and the list and
                    // progress bar stay as they are.
                    if (activity != null) {
                        Object[] errorParams = (Object[]) msg.obj;
                        BookWriterTools.showErrorToast(activity, (String) errorParams[1], (ErrorCode) errorParams[0]);
                        fragment.displayMessages();
                        fragment.hideProgressBar();
                    }
                    break;
                case 1:
                    MessagesFragment.checkIfNewMessages(fragment);

                    fragment.displayMessages();
                    fragment.hideProgressBar();
                    break;
            }
        } catch (Exception e) {
            // The log tag records arg1, arg2 and obj so a malformed message can be traced.
            BookWriterTools.logException(fragment.getActivity(), "FragmentMessages.messageHandler.handleMessage\narg1 = " + String.valueOf(msg.arg1) + "\narg2 = " + String.valueOf(msg.arg2) + "\nObj = " + (msg.obj == null ? "NULL" : msg.obj.toString()), e);
        }
    }
}
