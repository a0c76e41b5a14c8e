/*
 * With the stored user id and password, asks the service through
 * WebInterface.userRemoveSubscription to drop the subscription, then deletes the story from the
 * local database. The result goes to owner.messageHandler as arg1 3 with a text, or as arg1 0 with
 * a {code, text} array, matching StoryTypeSubscribeTask. Exceptions are logged and send nothing.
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
 * Background job that removes the subscription on the server, then drops the local copy.
 */
final class StoryTypeUnsubscribeTask implements Runnable {

	private StoryTypeFragment owner;
	/**
	 * The story to drop. Its storyId goes to the server and the whole object goes to deleteStory.
	 */
	private final Story story;

	StoryTypeUnsubscribeTask(StoryTypeFragment owner, Story story) {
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
				// Without a stored user id, nothing is sent and no message is posted; no user is
				// created here.
				if (userId != null) {
					ObjectResult result = WebInterface.userRemoveSubscription(activity, userId, MyApplication.getPassword(activity), story.storyId);
					// Obtained up front and sent once, whichever branch fills it.
					Message msg = owner.messageHandler.obtainMessage();
					if (result.code == ErrorCode.NoError) {
						// The local story is deleted only after the server confirms removal, so a
						// failed call leaves it stored.
						BookDatabaseHelper.getInstance(activity).deleteStory(story);
						msg.arg1 = 3;
						msg.obj = activity.getString(R.string.story_unsubscribed);
					} else {
						msg.arg1 = 0;
						Object[] errInfo = new Object[]{result.code, activity.getString(R.string.error_unsubscribing)};
						msg.obj = errInfo;
					}
					owner.messageHandler.sendMessage(msg);
				}
			}
		} catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentStories.unsubscribeStory", err);
		}
	}

}
