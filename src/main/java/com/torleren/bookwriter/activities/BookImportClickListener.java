/*
 * Imports the book the user picked from a list dialog into the local database, and also inserts
 * its collaboration record when the book is collaborative. It then reloads the activity's book
 * list and posts a confirmation toast to the UI thread. Any exception is logged and shown as a
 * short import-error toast.
 */
package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

final class BookImportClickListener implements DialogInterface.OnClickListener {
    /**
     * Package-visible so BookImportedToast can reach the activity for its toast.
     */
    ActivityBookListBase activity;
    private final ArrayList books;

    BookImportClickListener(ActivityBookListBase activity, ArrayList books) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // which is the clicked row index and must match a position in books.
            Book book = (Book) books.get(which);
            BookDatabaseHelper helper = BookDatabaseHelper.getInstance(activity);
            helper.importBook(book);
            if (book.isCollaborative()) {
                helper.insertCollaboration(book.bookId, book.collaborationId, book.collaborationOwnerUserId,
                        book.collaborationOwnerUserName, book.collaborationVersion, book.collaborationCreatedDate,
                        book.collaborationLastEditedDate, book.collaborationLastEditedByUserId,
                        book.collaborationLastEditedByUserName, book.collaborationPublishUnder,
                        book.collaborationOnlyAuthorPublish, book.collaborationOnlyAuthorUnpublish);
            }
            activity.reloadBooks();
            activity.runOnUiThread(new BookImportedToast(this));
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "ActivityBookListBase.importBook.onClick", ex);
            Toast.makeText(activity, activity.getString(R.string.error_import), Toast.LENGTH_SHORT).show();
        }
    }
}
