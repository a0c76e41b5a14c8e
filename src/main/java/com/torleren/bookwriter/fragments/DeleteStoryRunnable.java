/*
 * Runs in the background to unpublish a story. It looks up the local book linked to the story and
 * asks the server to delete the story using the stored user ID and password. On success it unlinks
 * the book, flags any cover for re-upload, updates collaboration data and removes the story from
 * the fragment's list. The outcome goes to the fragment's handler as a Message whose arg1 is 1 for
 * success, or 0 with obj holding an error code and message string.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class DeleteStoryRunnable implements Runnable {

	private final Story name;
	private MyStoriesFragment fragment;

	DeleteStoryRunnable(MyStoriesFragment fragment, final Story story) {
		this.fragment = fragment;
		name = story;
	}

	@Override
	public final void run() {
		Activity a = null;
		try {
			if (fragment.isAdded() && !fragment.isDetached()) {
				a = fragment.getActivity();
				String userID = MyApplication.getUserId(a);
				String password = MyApplication.getPassword(a);
				BookDatabaseHelper db = BookDatabaseHelper.getInstance(a);
				// Fetched before the server call and may be null when no local book is linked.
				Book book = db.getBookForStory(name.storyId);
				ObjectResult r = WebInterface.storyDelete(a, userID,
						password, name.storyId);
				Message msg = fragment.handler.obtainMessage();
				// A call without transport error carries an Integer status in value: 0 success, 1
				// wrong password, 2 bad details, 3 not the collaboration owner, anything else a
				// general error.
				if (r.code == ErrorCode.NoError) {
					if ((Integer) r.value == 0) {
						// success
						if (book != null) {
							book.storyId = null;
							if (book.hasCoverImage()) {
								book.newCover = true;
							}
							db.updateBook(book, true);
							if (book.isCollaborative()) {
								PublishFragment.updateCollaboration(
										a, db, book, userID, password);
							}
						}
						fragment.stories.remove(name);
						msg.arg1 = 1;
					} else if ((Integer) r.value == 1) {
						// password incorrect
						msg.arg1 = 0;
						msg.obj = new Object[] {
								ErrorCode.IncorrectPassword,
								a.getString(R.string.error_unpublish) };
					} else if ((Integer) r.value == 2) {
						// incorrect details
						msg.arg1 = 0;
						msg.obj = new Object[] {
								ErrorCode.IncorrectDetails,
								a.getString(R.string.error_unpublish) };
					} else if ((Integer) r.value == 3) {
						// only collaboration owner can delete
						msg.arg1 = 0;
						msg.obj = new Object[] { ErrorCode.NotCollaborationOwner,
								a.getString(R.string.error_unpublish) };
					} else {
						msg.arg1 = 0;
						msg.obj = new Object[] { ErrorCode.GeneralError,
								a.getString(R.string.error_unpublish) };
					}
				} else {
					// Transport-level failure: the ErrorCode from the call itself is forwarded.
					msg.arg1 = 0;
					msg.arg2 = 0;
					msg.obj = new Object[] { r.code,
							a.getString(R.string.error_unpublish) };
				}
				fragment.handler.sendMessage(msg);
			}
		} catch (Exception e) {
			BookWriterTools.logException(a,
					"BW.FragmentMyStories.deleteStory", e);
		}
		// Reached after an exception or an early skip too, so a failed delete never leaves the
		// flag set.
		fragment.isDeleting = false;
	}
}
