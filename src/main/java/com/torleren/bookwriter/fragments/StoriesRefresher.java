/*
 * Worker-thread body started by StoriesFragment.refreshStories; it resolves the app user's id and
 * then runs the fragment's search. When MyApplication has no stored id, getOrCreateUser is called
 * and the first element of its String[] value is used as the id. A ReadOnly failure ends with no
 * message, while other failures post arg1 0 with the error code and a message string to the
 * fragment's handler. Exceptions are logged.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class StoriesRefresher implements Runnable {

    private StoriesFragment fragment;

    StoriesRefresher(StoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = null;

        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();

                String userId = MyApplication.getUserId(activity);

                if (userId == null) {
                    ObjectResult result = BookWriterTools.getOrCreateUser(activity);

                    if (result.code == ErrorCode.NoError) {
                        fragment.getStories(((String[])result.value)[0]);
                    } else if (result.code != ErrorCode.ReadOnly) {
                        Message message = fragment.messageHandler.obtainMessage();
                        message.arg1 = 0;
                        message.obj = new Object[]{result.code, activity.getString(R.string.error_creating_user)};
                        fragment.messageHandler.sendMessage(message);
                    }
                } else {
                    fragment.getStories(userId);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentStories.refreshStories", ex);
        }
    }
}
