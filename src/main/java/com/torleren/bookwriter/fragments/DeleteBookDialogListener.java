/*
 * Handles confirmation of the delete prompt. It removes the captured book from the local database
 * by its id and then refreshes the fragment's list so the entry disappears. It does nothing once
 * the fragment is no longer added or is detached, and it logs any exception.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Click Listener for the Delete prompt from FragmentBookList.
 * 
 */
final class DeleteBookDialogListener implements DialogInterface.OnClickListener {
    private FragmentBookList fragment;
    private final Book book;
    
    DeleteBookDialogListener(FragmentBookList f, Book b) {
        fragment = f;
        book = b;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = null;
        try {
            if (!fragment.isAdded()) {
                return;
            }
            
            if (fragment.isDetached()) {
                return;
            }
            
            activity = fragment.getActivity();
            BookDatabaseHelper db = BookDatabaseHelper
                    .getInstance(activity);
            // Only bookId is used, so the Book captured when the prompt was built does not need to
            // reflect later edits.
            db.deleteBook(book.bookId);
            fragment.refreshBooks();
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentBookList.onClick", e);
        }
    }
}
