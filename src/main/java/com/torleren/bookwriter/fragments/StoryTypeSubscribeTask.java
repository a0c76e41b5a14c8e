/*
 * Every path that gets a user id ends in exactly one message to owner.messageHandler. A successful
 * download stores the story and sends arg1 3 with a text, while a failed one sends arg1 0 with a
 * {code, text} array, the same layout the refresh and unsubscribe tasks use. Exceptions, including
 * database errors, are only logged, so then no message is sent and the UI is not told.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;

/**
 * Background job that downloads a story and stores it locally, creating a user first if none
 * exists.
 */
final class StoryTypeSubscribeTask implements Runnable {

	private StoryTypeFragment owner;
	/**
	 * The clicked story. Only its storyId is used, to request the download.
	 */
	private final Story story;

	StoryTypeSubscribeTask(StoryTypeFragment owner, Story story) {
		this.owner = owner;
		this.story = story;
	}

	@Override
	public final void run() {
		Activity activity = null;
		try {
			if (owner.isAdded() && !owner.isDetached()) {
				activity = owner.getActivity();
				String userId = MyApplication.getUserId(activity);
				if (userId == null) {
					ObjectResult user = BookWriterTools.getOrCreateUser(activity);
					if (user.code == ErrorCode.NoError) {
						// getOrCreateUser returns the new id as the first element of a String
						// array.
						userId = ((String[]) user.value)[0];
					}
				}
				// If user creation failed, including a ReadOnly result, userId is still null and
				// the click ends silently with no message.
				if (userId != null) {
					ObjectResult downloadResult = WebInterface.storyGet(activity, userId, story.storyId);
					// Obtained before the outcome is known and filled in by whichever branch runs,
					// so one message is sent per download.
					Message msg = owner.messageHandler.obtainMessage();
					if (downloadResult.code == ErrorCode.NoError) {
						// The lookup uses the id of the downloaded story, not the clicked one.
						BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
						// Insert the story locally, or refresh it if it is already stored
						if (helper.getStory(((Story) downloadResult.value).storyId) == null) {
							helper.insertStory((Story) downloadResult.value);
						} else {
							helper.updateStory((Story) downloadResult.value);
						}
						// arg1 3 makes the handler redraw the list and toast this text.
						msg.arg1 = 3;
						msg.obj = activity.getString(R.string.story_subscribed);
					} else {
						msg.arg1 = 0;
						Object[] errInfo = new Object[]{downloadResult.code, activity.getString(R.string.error_subscribing)};
						msg.obj = errInfo;
					}
					owner.messageHandler.sendMessage(msg);
				}
			}
		} catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentStories.subscribeStory", err);
		}
	}

}
