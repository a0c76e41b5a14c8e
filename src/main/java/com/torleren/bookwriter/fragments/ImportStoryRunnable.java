/*
 * Runs in the background to copy a published story into the local database. It fetches the full
 * story and its tags from the server. Only when both calls report NoError are they passed to
 * BookDatabaseHelper.importStory. The fragment's handler then gets a Message with arg1 2 on
 * success, or arg1 3 with a title and detail string array on failure. Exceptions are logged and no
 * message is sent.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class ImportStoryRunnable implements Runnable {

	private final Story name;
	private MyStoriesFragment fragment;

	ImportStoryRunnable(MyStoriesFragment fragment,
			final Story story) {
		this.fragment = fragment;
		name = story;
	}

	@Override
	public final void run() {
		Activity a = null;
		try {
			if (fragment.isAdded() && !fragment.isDetached()) {
				a = fragment.getActivity();
				// get the full story and its tags from the server
				String userID = MyApplication.getUserId(a);
				ObjectResult storyResult = WebInterface.storyGet(a,
						userID, name.storyId);
				// Requested even when the story fetch has already failed.
				ListResult storyTags = WebInterface
						.storyGetTags(a, name.storyId);

				// If either call fails, nothing is written locally.
				if (storyResult.code == ErrorCode.NoError
						&& storyTags.code == ErrorCode.NoError) {
					BookDatabaseHelper db = BookDatabaseHelper
							.getInstance(a);
					db.importStory((Story) storyResult.value, storyTags.items);
					// notify the UI handler that the import succeeded
					Message msg = fragment.handler.obtainMessage();
					msg.arg1 = 2;
					fragment.handler.sendMessage(msg);
				} else {
					Message msg = fragment.handler.obtainMessage();
					msg.arg1 = 3;
					msg.obj = new String[] {
							a.getString(R.string.error_connecting_to_server),
							a.getString(R.string.error_connecting_to_server_detail)
							};
					fragment.handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			BookWriterTools.logException(a,
					"FragmentMyStories.importStory.runnable", e);
		}
	}
}
