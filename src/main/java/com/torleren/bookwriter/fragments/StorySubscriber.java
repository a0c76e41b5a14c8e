/*
 * Background job that subscribes the user to a story. It makes sure a user id exists, fetches the
 * story from the web service and saves it in the local database. It reports the outcome to the
 * fragment's uiHandler as a Message whose arg1 is 3 on success and 0 on failure.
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

final class StorySubscriber implements Runnable {
    private ExploreFragment fragment;
    private final Story story;

    StorySubscriber(ExploreFragment fragment, Story story) {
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
                // With no stored user id, one is obtained or created; on success its value is a
                // String[] whose first entry is the user id.
                if (userId == null) {
                    ObjectResult addResult = BookWriterTools.getOrCreateUser(activity);
                    if (addResult.code == ErrorCode.NoError) {
                        String[] names = (String[]) addResult.value;
                        userId = names[0];
                    }
                }
                // If that also fails, userId stays null and no message is sent at all.
                if (userId != null) {
                    ObjectResult getStoryResult = WebInterface.storyGet(activity, userId, story.storyId);
                    Message msg = fragment.uiHandler.obtainMessage();
                    if (getStoryResult.code == ErrorCode.NoError) {
                        BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
                        // The story is looked up by the id the server returned, then inserted when
                        // absent or updated when present, so a repeated subscribe updates the
                        // stored copy and does not insert it again.
                        Story temp = helper.getStory(((Story) getStoryResult.value).storyId);
                        if (temp == null) {
                            helper.insertStory((Story) getStoryResult.value);
                        }
                        else {
                            helper.updateStory((Story) getStoryResult.value);
                        }
                        msg.arg1 = 3;
                        msg.obj = activity.getString(R.string.story_subscribed);
                    }
                    else {
                        msg.arg1 = 0;
                        // Failure messages carry {ErrorCode, text} in obj, while success messages
                        // carry only the text.
                        msg.obj = new Object[] {getStoryResult.code, activity.getString(R.string.error_subscribing)};
                    }
                    fragment.uiHandler.sendMessage(msg);
                }
            }
        }
        catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.subscribeStory", e);
        }
    }
}
