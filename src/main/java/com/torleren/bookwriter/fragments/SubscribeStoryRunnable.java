/*
 * Subscribes to a story: finds a user id, creating a user when none is stored, fetches the story
 * through the web interface, inserts or updates it in the local database, and reports the result
 * as a Message on the fragment's handler.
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

final class SubscribeStoryRunnable implements Runnable {
	private FragmentAuthorStories fragment;
	private final Story story;

	SubscribeStoryRunnable(FragmentAuthorStories fragment, Story story) {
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

				// With no stored id, a user is fetched or created, and its id is the first element
				// of the returned string array.
				if (userId == null) {
					ObjectResult r = BookWriterTools.getOrCreateUser(activity);
					if (r.code == ErrorCode.NoError)
						userId = ((String[]) r.value)[0];
				}

				// If no user id was found, no message is sent to the handler.
				if (userId != null) {
					ObjectResult r = WebInterface.storyGet(activity, userId, story.storyId);

					Message msg = fragment.handler.obtainMessage();

					if (r.code == ErrorCode.NoError) {
						BookDatabaseHelper dbh = BookDatabaseHelper.getInstance(activity);
						Story s = dbh.getStory(((Story) r.value).storyId);
						// Looked up by the fetched story's id, so subscribing again updates the
						// row instead of adding a second one.
						if (s == null) {
							dbh.insertStory((Story) r.value);
						} else {
							dbh.updateStory((Story) r.value);
						}

						// arg1 3 carries a success text; arg1 0 below carries an array of the
						// error code and a message.
						msg.arg1 = 3;
						msg.obj = activity.getString(R.string.story_subscribed);
					} else {
						msg.arg1 = 0;
						msg.obj = new Object[] { r.code, activity.getString(R.string.error_subscribing) };
					}

					fragment.handler.sendMessage(msg);
				}
			}
		} catch (Exception x) {
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.subscribeStory", x);
		}
	}
}
