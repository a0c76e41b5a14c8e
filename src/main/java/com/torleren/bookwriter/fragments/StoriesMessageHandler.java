/*
 * Dispatches each message on msg.arg1 to update the owning StoryTypeFragment, and does nothing
 * once that fragment is no longer added or is detached. Code 0 shows an error toast built from an
 * Object[] holding an ErrorCode and a String. Code 1 redisplays the stories and hides progress, 2
 * refreshes all stories, 3 redisplays with an optional toast, and 4 only hides progress; other
 * codes are ignored. Failures are logged together with arg1, arg2 and obj.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.model2.ErrorCode;

final class StoriesMessageHandler extends Handler {
    private StoryTypeFragment owner;

    StoriesMessageHandler(StoryTypeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        FragmentActivity activity = null;
        try {
            if (!this.owner.isAdded() || this.owner.isDetached()) {
                return;
            }
            activity = this.owner.getActivity();
            switch (msg.arg1) {
                case 0:
                    // Without an activity the toast cannot be shown, so the redisplay and progress
                    // updates are skipped as well.
                    if (activity != null) {
                        // Index 0 must hold the ErrorCode and index 1 the message; any other
                        // layout fails a cast and is logged.
                        Object[] errInfo = (Object[]) msg.obj;
                        BookWriterTools.showErrorToast(activity, (String) errInfo[1], (ErrorCode) errInfo[0]);
                        this.owner.displayStories();
                        this.owner.hideProgress();
                        return;
                    }
                    return;
                case 1:
                    this.owner.displayStories();
                    this.owner.hideProgress();
                    return;
                case 2:
                    this.owner.refreshAllStories();
                    return;
                case 3:
                    this.owner.displayStories();
                    // The instanceof test is false for null, so a missing or non-String obj only
                    // skips the toast.
                    if (msg.obj != null && (msg.obj instanceof String)) {
                        Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    }
                    return;
                case 4:
                    this.owner.hideProgress();
                    return;
                default:
                    return;
            }
        } catch (Exception err) {
            BookWriterTools.logException(activity, "FragmentStories.messageHandler.handleMessage" + "\n" + "arg1 = " + String.valueOf(msg.arg1) + "\n" + "arg2 = " + String.valueOf(msg.arg2) + "\n" + "Obj = " + (msg.obj == null ? "NULL" : msg.obj.toString()), err);
        }
    }
}
