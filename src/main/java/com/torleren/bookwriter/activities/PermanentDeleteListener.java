package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * Permanently deletes the book picked in a dialog, then reloads the activity's book list. If
 * anything fails, the error is logged and an error toast is shown.
 */
final class PermanentDeleteListener implements DialogInterface.OnClickListener {
    private ActivityBookListBase activity;
    private final ArrayList books;
    
    PermanentDeleteListener (ActivityBookListBase activity, ArrayList books){
        this.activity = activity;
        this.books = books;
    }
    
    
    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            // The clicked item index is used directly as an index into books, so the dialog's
            // items must be listed in the same order as this list.
            Book book = (Book) books.get(id);
            BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			dbHelper.destroyBook(book.bookId);
            activity.reloadBooks();
        } catch (Exception e) {
        	BookWriterTools.logException(activity, "ActivityBookListBase.permanentlyDeleteBook.onClick", e);
            Toast.makeText(activity, activity.getString(R.string.error_permanently_deleting_book), Toast.LENGTH_SHORT).show();
        }
    }
}
