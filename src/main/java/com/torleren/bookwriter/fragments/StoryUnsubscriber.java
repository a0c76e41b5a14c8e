/*
 * Background job that removes the user's subscription to a story. It calls the web service with
 * the stored user id and password, and deletes the local copy only after the server reports no
 * error. It posts the result to the fragment's uiHandler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class StoryUnsubscriber implements Runnable {
    private ExploreFragment fragment;
    private final Story story;

    StoryUnsubscriber(ExploreFragment fragment, Story story) {
        this.fragment = fragment;
        this.story = story;
    }

    @Override
    public final void run() {
        Activity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                String userId = MyApplication.getUserId(activity);
                // Without a stored user id, nothing is requested and no message is sent, unlike
                // StorySubscriber, which creates a user first.
                if (userId != null) {
                    ObjectResult removeResult = WebInterface.userRemoveSubscription(activity, userId, MyApplication.getPassword(activity), story.storyId);
                    Message msg = fragment.uiHandler.obtainMessage();
                    // The local row is deleted only on success, so a failed server call leaves the
                    // story saved on the device.
                    if (removeResult.code == ErrorCode.NoError) {
                        BookDatabaseHelper.getInstance(activity).deleteStory(story);
                        // arg1 3 carries a plain string and arg1 0 carries {ErrorCode, text}, the
                        // same shapes StorySubscriber sends.
                        msg.arg1 = 3;
                        msg.obj = activity.getString(R.string.story_unsubscribed);
                    }
                    else {
                        msg.arg1 = 0;
                        msg.obj = new Object[] {removeResult.code, activity.getString(R.string.error_unsubscribing)};
                    }
                    fragment.uiHandler.sendMessage(msg);
                }
            }
        }
        catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.unsubscribeStory", e);
        }
    }
}
