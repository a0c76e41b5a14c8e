package com.torleren.bookwriter.paid;

import android.content.DialogInterface;

final class BookListDialogClickListener implements DialogInterface.OnClickListener {

	private ActivityBookList bookList;
	
	BookListDialogClickListener(ActivityBookList activityBookList) {
		bookList = activityBookList;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Every button does the same thing, because which is never checked.
		android.support.v4.app.e.a(bookList);
		dialog.dismiss();
	}
	
}
