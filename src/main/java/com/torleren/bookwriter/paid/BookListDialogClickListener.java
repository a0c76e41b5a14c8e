/*
 * Dialog button handler that stops the book list's import check through the static stopImportCheck
 * and then dismisses the dialog, whichever button was pressed.
 */
package com.torleren.bookwriter.paid;

import android.content.DialogInterface;

final class BookListDialogClickListener implements DialogInterface.OnClickListener {

	private ActivityBookList bookList;
	
	BookListDialogClickListener(ActivityBookList activityBookList) {
		bookList = activityBookList;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ActivityBookList.stopImportCheck(bookList);
		dialog.dismiss();
	}
	
}
