/*
 * Resolves a user id, fetches the story by id and posts the outcome to StoriesFragment's
 * messageHandler. SearchHandler shows code 3 as a short toast and code 0 as an error toast
 * followed by a list refresh. This task never posts code 4, so on success the loading indicator is
 * left as it is.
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
 * Worker-thread task that downloads the full story from the server and stores it in the local
 * database.
 */
final class SearchSubscribeTask implements Runnable {

    /**
     * Only storyId is read from it; the copy returned by the server is what gets saved.
     */
    private final Story story;
    private StoriesFragment fragment;

    SearchSubscribeTask(StoriesFragment fragment, Story story) {
        this.fragment = fragment;
        this.story = story;
    }

    @Override
    public void run() {
        Activity activity = null;

        try {
            // Checked on the worker thread before getActivity, which the network and database
            // calls need as context.
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();

                String userId = MyApplication.getUserId(activity);

                // If there is no stored id, a user is fetched or created. If that fails, userId
                // stays null and the task ends with no message.
                if (userId == null) {
                    ObjectResult result = BookWriterTools.getOrCreateUser(activity);

                    if (result.code == ErrorCode.NoError) {
                        // The new user's id is the first element of the String array in
                        // result.value.
                        userId = ((String[]) result.value)[0];
                    }
                }

                if (userId != null) {
                    ObjectResult result = WebInterface.storyGet(activity, userId, story.storyId);
                    // Obtained from the handler, so sendMessage delivers it to that handler.
                    Message message = fragment.messageHandler.obtainMessage();

                    if (result.code == ErrorCode.NoError) {
                        BookDatabaseHelper bookDbHelper = BookDatabaseHelper.getInstance(activity);
                        // Matching is by the storyId of the returned story, so an existing local
                        // row is updated instead of being inserted again.
                        if (bookDbHelper.getStory(((Story) result.value).storyId) == null) {
                            bookDbHelper.insertStory((Story) result.value);
                        } else {
                            bookDbHelper.updateStory((Story) result.value);
                        }

                        // Success sends arg1 3 with a plain string in obj. Failure sends arg1 0
                        // with an Object[] {code, text}.
                        message.arg1 = 3;
                        // The success text is resolved here from the activity, so the handler only
                        // has to display it.
                        message.obj = activity.getString(R.string.story_subscribed);
                    } else {
                        message.arg1 = 0;
                        message.obj = new Object[]{result.code, activity.getString(R.string.error_subscribing)};
                    }

                    fragment.messageHandler.sendMessage(message);
                }
            }
        } catch (Exception ex) {
            // A missing activity or a failed cast of result.value ends here, and nothing is
            // posted.
            BookWriterTools.logException(activity, "BW.FragmentStories.subscribeStory", ex);
        }
    }
}
