/*
 * Runs on a worker thread started from the nomination screen's subscribe button. It sends the
 * stored user id, password and story id to WebInterface.userRemoveSubscription, and deletes the
 * story from the local database only on NoError. It then posts one message to the fragment's
 * handler: arg1 3 with a success text, or arg1 0 with the error code and text. The handler then
 * redisplays the stories, showing the text as a toast.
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

/**
 * Background job that removes a story subscription on the server and, on success, the local copy.
 */
final class NominateUnsubscribeTask implements Runnable {
    private NominateBOTWFragment fragment;
    /**
     * Fixed at construction; its storyId is sent to the server, and the same object is passed to
     * deleteStory.
     */
    private final Story story;

    NominateUnsubscribeTask(NominateBOTWFragment nominateFragment, Story storyToRemove) {
        fragment = nominateFragment;
        story = storyToRemove;
    }

    @Override
    public final void run() {
        Activity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                String userId = MyApplication.getUserId(activity);
                // Without a stored user ID nothing is sent and no message is posted.
                if (userId != null) {
                    ObjectResult result = WebInterface.userRemoveSubscription(activity,
                            userId, MyApplication.getPassword(activity), story.storyId);
                    // The message is obtained before the result is checked, so exactly one message
                    // is sent whichever way the request ends.
                    Message message = fragment.handler.obtainMessage();
                    if (result.code == ErrorCode.NoError) {
                        // The local story is deleted only after the server reports NoError, so a
                        // failed request leaves local data as it was.
                        BookDatabaseHelper.getInstance(activity).deleteStory(story);
                        // arg1 3 carries a plain string; arg1 0 carries an Object array of error
                        // code and message text, the same shape RefreshStoriesTask posts.
                        message.arg1 = 3;
                        message.obj = activity.getString(R.string.story_unsubscribed);
                    } else {
                        message.arg1 = 0;
                        message.obj = new Object[] {
                                result.code,
                                activity.getString(R.string.error_unsubscribing)
                        };
                    }
                    fragment.handler.sendMessage(message);
                }
            }
        } catch (Exception ex) {
            // An exception from the network call or the database ends up here, so no message is
            // posted and the handler is not told.
            BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.unsubscribeStory", ex);
        }
    }
}
