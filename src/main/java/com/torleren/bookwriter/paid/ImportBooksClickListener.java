package com.torleren.bookwriter.paid;

import android.content.DialogInterface;
import android.widget.Toast;

final class ImportBooksClickListener implements DialogInterface.OnClickListener {

	private ActivityBookList bookList;
	ImportBooksClickListener(ActivityBookList activityBookList) {
		bookList = activityBookList;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The toast is queued before the import starts. The dialog closes only after
		// loadFreeVersionScreen returns.
		Toast.makeText(bookList, bookList.getString(R.string.importing_books), Toast.LENGTH_SHORT).show();
		ActivityBookList.loadFreeVersionScreen(bookList);
		dialog.dismiss();
	}
	
}
