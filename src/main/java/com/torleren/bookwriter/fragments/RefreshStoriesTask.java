/*
 * Uses the stored user ID when one exists; otherwise it gets or creates a user and passes the
 * first string of the result to the fragment's getStories. A failed user lookup is reported by
 * posting a message to the fragment's handler, except for the ReadOnly code, which is dropped
 * without any message.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Background job that makes sure a user ID exists before the stories are fetched.
 */
final class RefreshStoriesTask implements Runnable {
    private NominateBOTWFragment fragment;

    RefreshStoriesTask(NominateBOTWFragment nominateFragment) {
        this.fragment = nominateFragment;
    }

    @Override
    public final void run() {
        Activity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                String userId = MyApplication.getUserId(activity);
                if (userId == null) {
                    ObjectResult result = BookWriterTools.getOrCreateUser(activity);
                    if (result.code == ErrorCode.NoError) {
                        // On success the result value holds a String array, and its first element
                        // is used as the user ID.
                        fragment.getStories(((String[]) result.value)[0]);
                    } else if (result.code != ErrorCode.ReadOnly) {
                        Message message = fragment.handler.obtainMessage();
                        // arg1 is 0, and obj carries the error code together with the
                        // error-creating-user text; the fragment's handler decides how to show it.
                        message.arg1 = 0;
                        message.obj = new Object[]{result.code, activity.getString(R.string.error_creating_user)};
                        fragment.handler.sendMessage(message);
                    }
                } else {
                    fragment.getStories(userId);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.refreshStories", ex);
        }
    }
}
