/*
 * Fetches one story from the web service on a worker thread and saves it to the local database. If
 * the user id is missing, getOrCreateUser supplies one first; if that also fails, nothing is sent
 * to the handler. The outcome reaches the fragment's handler as arg1 3 with a message string, or
 * arg1 0 with the error code and error text.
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

final class SubscribeStoryTask implements Runnable {
	private NominateBOTWFragment nominateFragment;
	private final Story story;
	
	SubscribeStoryTask(NominateBOTWFragment fragment, Story story) {
		nominateFragment = fragment;
		this.story = story;
	}

	@Override
	public final void run() {
		Activity activity = null;
		try {
			if(nominateFragment.isAdded() && !nominateFragment.isDetached()) {
				activity = nominateFragment.getActivity();
				String tempUserId = MyApplication.getUserId(activity);
				
				// First ensure that this user has been initialized on the website
				if(tempUserId == null) {
					ObjectResult getOrCreateUserResult = BookWriterTools.getOrCreateUser(activity);
					if(getOrCreateUserResult.code == ErrorCode.NoError) {
						// The new user id is the first element of the returned String array.
						tempUserId = ((String[])getOrCreateUserResult.value)[0];
					}
				}
				
				if(tempUserId != null) {
					// Call for the story data
					ObjectResult result = WebInterface.storyGet(activity, tempUserId, story.storyId);
					// tempStory is null only when the call failed, and in that case the branch
					// below never reads it.
					Story tempStory = (result.code == ErrorCode.NoError) ? (Story)result.value : null;
					
					Message msg = nominateFragment.handler.obtainMessage();
					
					if(result.code == ErrorCode.NoError) {
						BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
						
						// Looking up by id chooses between inserting a new row and updating the
						// existing one.
						if(dbHelper.getStory(tempStory.storyId) == null) {
							dbHelper.insertStory(tempStory);
						}						
						else {
							dbHelper.updateStory(tempStory);
						}
						
						msg.arg1 = 3;
						msg.obj = activity.getString(R.string.story_subscribed);
					}
					
					else {
						// Report the error
						msg.arg1 = 0;
						msg.obj = new Object[] { result.code, activity.getString(R.string.error_subscribing) };
					}
					
					nominateFragment.handler.sendMessage(msg);
				}	
			}
		}
		catch(Exception ex) {
			// Any exception, such as a failed cast of the result value, is logged, and no message
			// is sent.
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.subscribeStory", ex);
		}
	}
}
