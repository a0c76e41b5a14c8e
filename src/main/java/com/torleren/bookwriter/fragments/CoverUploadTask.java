/*
 * Uploads a book's cover for collaboration when run; BookDetailsFragment runs it on its own
 * thread. It signs in with the stored user id and password, and shows the upload error message
 * either on a failing result code or on a returned value of 1.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;

final class CoverUploadTask implements Runnable {
	private final Activity activity;
	private final Book book;

	CoverUploadTask(Activity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}

	@Override
	public void run () {
		try {
			String username = MyApplication.getUserId(this.activity);
			String password = MyApplication.getPassword(this.activity);
			
			ObjectResult result = WebInterface.uploadCollaborationCover(this.activity, username, password, this.book);

			// With NoError, the value is cast to Integer. Only 1 triggers the upload error
			// message, which then carries NoError as its code; any other value passes silently.
			if (result.code == ErrorCode.NoError) {
				int ok = (Integer) result.value;
				
				if (ok == 1)
					BookWriterTools.showErrorMessage(this.activity, this.activity.getString(R.string.error_collaborate_upload_image), ErrorCode.NoError);
				
			} else
				BookWriterTools.showErrorMessage(this.activity, this.activity.getString(R.string.error_collaborate_upload_image), result.code);
			
		} catch (Exception ex) {
			// Exceptions, including a null or non-Integer value, are logged rather than propagated
			// out of run.
			BookWriterTools.logException(this.activity, "BW.FragmentBookDetails.uploadCollaborationCover", ex);
		}
		
	}
}
