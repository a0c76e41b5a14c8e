/*
 * Handles a choice in the archived-books list dialog. The tapped index picks the Book from books,
 * the database unarchives it by bookId, and the activity reloads its books. Any failure is logged
 * and shown as a short toast.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

final class UnarchiveBookListener implements DialogInterface.OnClickListener {

	private ActivityBookListBase activity;
	/**
	 * The list must be in the same order as the dialog items, since which is used directly as the
	 * index.
	 */
	private final ArrayList books;

	UnarchiveBookListener(ActivityBookListBase activity, ArrayList books) {
		this.activity = activity;
		this.books = books;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Book book = (Book)books.get(which);
            BookDatabaseHelper db = BookDatabaseHelper.getInstance(activity);
            db.unarchiveBook(book.bookId);
            activity.reloadBooks();
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "ActivityBookListBase.unarchiveBook.onClick", ex);
            Toast.makeText(activity, activity.getString(R.string.error_unarchive_book), Toast.LENGTH_SHORT).show();
        }
    }
}
