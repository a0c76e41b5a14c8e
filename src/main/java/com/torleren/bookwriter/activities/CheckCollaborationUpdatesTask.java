/*
 * Runs only when a user id and password hash are stored, and walks every book not marked deleted.
 * A collaborative book whose collaborationUpdated flag is set is saved to its collaboration. When
 * the collaborate-new-books setting is on, each other book is passed to collaborateBook. If any
 * book was newly collaborated, the activity's handler gets a message with arg1 = 4. Exceptions are
 * logged.
 */
package com.torleren.bookwriter.activities;

import android.os.Message;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookFilter;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.ArrayList;

final class CheckCollaborationUpdatesTask implements Runnable {

	private ActivityBookListBase activity;
	
	CheckCollaborationUpdatesTask(ActivityBookListBase activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			final String userId = MyApplication.getUserId(activity);
			final String passwordHash = MyApplication.getPassword(activity);
			final String nickname = MyApplication.getUserName(activity);
			// If either credential is missing, no book is touched and no message is sent.
			if (userId != null && passwordHash != null) {
				boolean changes = false;
				boolean collaborateNewBooks = MyApplication.isCollaborateNewBooks(activity);
				BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
				ArrayList<Book> books = db.getBooks(BookFilter.NotDeleted);
				for (Book book : books) {
					if (book.isCollaborative()) {
						if (book.collaborationUpdated == true)
							ActivityBookListBase.saveCollaboration(activity, book, userId, passwordHash);
					} else {
						if (collaborateNewBooks == true) {
							// Only a true result from collaborateBook sets changes;
							// saveCollaboration calls never do, so saving alone sends no arg1 = 4
							// message.
							if (ActivityBookListBase.collaborateBook(activity, book, userId, passwordHash, nickname, true))
								changes = true;
						}
					}
				}
				if (changes) {
					Message m = activity.handler.obtainMessage();
					m.arg1 = 4;
					activity.handler.sendMessage(m);
				}
			}
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.ActivityBookListBase.checkCollaborationUpdates.runnable", ex);
		}
	}
	
}
