/*
 * Handles the rename dialog's button. It trims the entered text, and if the result is longer than
 * four characters it stores it as the book's name, sets it as the activity title, refreshes the
 * owner's details and dismisses the dialog; a shorter name only shows a toast.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

final class RenameDialogListener implements DialogInterface.OnClickListener {
	private BookDetailsFragment owner;
	private final EditText editText;

	RenameDialogListener(BookDetailsFragment owner, EditText editText) {
		this.owner = owner;
		this.editText = editText;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which ) {
		Activity activity = null;
		
		try {
			if (this.owner.isAdded() == false)
				return;
			
			if (this.owner.isDetached())
				return;
			
			activity = this.owner.getActivity();
			
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			Book book = dbHelper.getBook(this.owner.bookId);
			
			String newName = this.editText.getText().toString().trim();
			
			// Example: "  Abcd " trims to 4 characters and is rejected, while "Abcde" has 5 and is
			// accepted.
			if (newName.length() > 4) {
				book = dbHelper.getBook(this.owner.bookId);
				book.name = newName;
				dbHelper.updateBook(book, true);
				
				activity.setTitle(book.name);
				
				this.owner.refreshDetails();
				
				// The dialog is dismissed here only after a successful rename.
				dialog.dismiss();

			} else
				Toast.makeText(activity, activity.getString(R.string.name_too_short), Toast.LENGTH_SHORT).show();
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.changeBookName", ex);
		}

	}
	
}
