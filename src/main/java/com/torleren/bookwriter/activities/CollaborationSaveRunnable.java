/*
 * Pushes a collaborative book to the server with the stored credentials and, on success, records
 * the returned version locally. The web call is made inside run, so this runnable suits a
 * background thread; a failed update shows a toast with its error code and exceptions are logged.
 */
package com.torleren.bookwriter.activities;

import android.app.Activity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import java.util.GregorianCalendar;

final class CollaborationSaveRunnable implements Runnable{
	
	private ActivityChapterListBase activity;

	private final Book book;
	
	private final boolean showToast;
	
	CollaborationSaveRunnable(ActivityChapterListBase activity, 
			Book book, boolean showToast){
		this.activity = activity;
		this.book = book;
		this.showToast = showToast;
	}
	
	@Override
	public final void run() {
		try{
			String userId = MyApplication.getUserId(activity);
			String password = MyApplication.getPassword(activity);

			// Without a stored user id nothing is sent and no message appears.
			if (userId != null){
				ObjectResult updateResult = WebInterface.collaborationUpdate(activity, userId, 
						password, book.collaborationId, book.name, 
						book.toJsonString(activity), book.storyId);
				if (updateResult.code == ErrorCode.NoError){
					String userName = MyApplication.getUserName(activity);
					BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
					// The result value is the new collaboration version, stored with the current
					// time and the saving user, after which the pending-update flag is cleared.
					dbHelper.updateCollaborationVersion(book.bookId, ((Integer)updateResult.value).intValue(),
							new GregorianCalendar(), userId, userName);
					dbHelper.clearCollaborationUpdated(activity.bookId);
					// Only the success toast is optional; the error toast below is shown whenever
					// the update fails.
					if (showToast)
						BookWriterTools.showErrorToast((Activity)activity, activity.getString(
								R.string.collaboration_synchronised), null);
				}
				else{
					BookWriterTools.showErrorToast(activity, activity.getString(R.string.error_collaboration_update), updateResult.code);
				}
			}
		}
		catch (Exception ex){
    		BookWriterTools.logException(activity, "BW.ActivityChapterListBase.saveCollaboration.runnable", ex);     		
		}

	}
}
