/*
 * Refreshes the owning fragment's stories, making sure a user exists first. With a stored user id
 * it goes straight to FragmentAuthorStories.getStories. Otherwise it calls
 * BookWriterTools.getOrCreateUser and loads stories only on NoError. Any other failure except
 * ReadOnly goes to the fragment's handler as a message with arg1 0.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class AuthorStoriesRefresher implements Runnable {
    private FragmentAuthorStories fragment;

    AuthorStoriesRefresher(FragmentAuthorStories owner) {
        fragment = owner;
    }

    public final void run() {
        Activity activity = null;

        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();

                String userId = MyApplication.getUserId(activity);
                Message message;
                if (userId == null) {
                    ObjectResult objectResult = BookWriterTools.getOrCreateUser(activity);
                    if (objectResult.code == ErrorCode.NoError)
                        FragmentAuthorStories.getStories(fragment);
                    else if (objectResult.code != ErrorCode.ReadOnly) {
                        message = fragment.handler.obtainMessage();
                        message.arg1 = 0;
                        // Element 0 holds the ErrorCode and element 1 the text, the same layout
                        // MessagesHandler unpacks for its error case.
                        message.obj = new Object[]{objectResult.code, activity.getString(R.string.error_creating_user)};
                        fragment.handler.sendMessage(message);
                    }
                } else
                    FragmentAuthorStories.getStories(fragment);
            }
        } catch (Exception e) {
            // Exceptions from getOrCreateUser or getStories end here. activity is still null if
            // the failure came before getActivity().
            BookWriterTools.logException(activity, "BW.FragmentAuthorStories.refreshStories", e);
        }
    }
}
