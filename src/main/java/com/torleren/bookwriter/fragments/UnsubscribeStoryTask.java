/*
 * Removes a story subscription on a worker thread for FragmentAuthorStories. With both a stored
 * user id and password it calls userRemoveSubscription, deletes the story locally on NoError, and
 * sends the fragment's handler arg1 3 with a message string, or arg1 0 with the error code and
 * error text. If either credential is missing, nothing is sent.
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

final class UnsubscribeStoryTask implements Runnable {
	private FragmentAuthorStories authorFragment;
	private final Story story;
	
	UnsubscribeStoryTask(FragmentAuthorStories fragment, Story story) {
		authorFragment = fragment;
		this.story = story;
	}

	@Override
	public final void run() {
		Activity activity = null;
		try {
			if(authorFragment.isAdded() && !authorFragment.isDetached()) {
				activity = authorFragment.getActivity();
				String userId = MyApplication.getUserId(activity);
				String password = MyApplication.getPassword(activity);
				
				if((userId != null) && (password != null)) {
					ObjectResult result = WebInterface.userRemoveSubscription(activity, userId, password, story.storyId);
					
					Message msg = authorFragment.handler.obtainMessage();
					
					if(result.code == ErrorCode.NoError) {
						// The local copy is deleted only after the server reports NoError, so a
						// failed call leaves the database unchanged.
						BookDatabaseHelper.getInstance(activity).deleteStory(story);				
						msg.arg1 = 3;
						msg.obj = activity.getString(R.string.story_unsubscribed);
					}
					
					else {
						msg.arg1 = 0;
						msg.obj = new Object[] { result.code, activity.getString(R.string.error_unsubscribing) };
					}
					
					authorFragment.handler.sendMessage(msg);
				}
			}
		}
		catch(Exception ex) {
			// Exceptions are logged under the FragmentAuthorStories name, and no message reaches
			// the handler.
			BookWriterTools.logException(activity, "BW.FragmentAuthorStories.unsubscribeStory", ex);
		}
	}
}
