/*
 * Runs off the UI thread after an unsubscribe tap. It sends the user id, the stored password and
 * the storyId to WebInterface.userRemoveSubscription. It then posts code 3 or code 0 to
 * StoriesFragment's messageHandler for SearchHandler to show.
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
 * Worker-thread task that removes the subscription on the server using the stored user id and
 * password. The local copy is deleted only after the server call succeeds.
 */
final class SearchUnsubscribeTask implements Runnable {

    /**
     * The tapped Story; its storyId goes to the server, and the object itself goes to deleteStory.
     */
    private final Story story;
    private StoriesFragment fragment;

    SearchUnsubscribeTask(StoriesFragment fragment, Story story) {
        this.fragment = fragment;
        this.story = story;
    }

    @Override
    public void run() {
        Activity activity = null;

        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                // getActivity is read only after the attachment check, and its result is the
                // context for every call below.
                activity = fragment.getActivity();

                String userId = MyApplication.getUserId(activity);

                // Without a stored user id nothing happens and no message is sent. Unlike
                // subscribing, no user is created here.
                if (userId != null) {
                    ObjectResult result = WebInterface.userRemoveSubscription(activity, userId,
                            MyApplication.getPassword(activity), story.storyId);
                    Message message = fragment.messageHandler.obtainMessage();

                    if (result.code == ErrorCode.NoError) {
                        BookDatabaseHelper.getInstance(activity).deleteStory(story);
                        // Success sends arg1 3 with a plain string in obj. Failure sends arg1 0
                        // with an Object[] {code, text}.
                        message.arg1 = 3;
                        message.obj = activity.getString(R.string.story_unsubscribed);
                    } else {
                        message.arg1 = 0;
                        // The error pair is ordered code first and text second, as SearchHandler's
                        // case 0 expects.
                        message.obj = new Object[]{result.code, activity.getString(R.string.error_unsubscribing)};
                    }

                    fragment.messageHandler.sendMessage(message);
                }
            }
        } catch (Exception ex) {
            // Failures that end here post no message, so no error toast is shown for them.
            BookWriterTools.logException(activity, "BW.FragmentStories.unsubscribeStory", ex);
        }
    }
}
