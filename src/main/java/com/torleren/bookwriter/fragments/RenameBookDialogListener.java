/*
 * Handles the confirm button of the rename dialog. It trims the typed name and refuses names of
 * four characters or fewer with a short toast. Otherwise it writes the new name into the captured
 * Book, saves it through BookDatabaseHelper.updateBook, refreshes the fragment's list and
 * dismisses the dialog.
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

/**
 * On Click Listener for the RenameBook Dialog from FragmentBookList.
 * 
 */
final class RenameBookDialogListener implements DialogInterface.OnClickListener {
    
    private FragmentBookList fragment;
    private final EditText nameInput;
    private final Book book;
    
    RenameBookDialogListener(FragmentBookList f, EditText ni, Book b) {
        fragment = f;
        nameInput = ni;
        book = b;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = null;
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
            String name = nameInput.getText()
                    .toString().trim();
            // This is the same rule used when creating a book: "Saga" is refused and the dialog is
            // not dismissed here, while "Sagas" is saved.
            if (name.length() <= 4) {
                Toast toast = Toast
                        .makeText(
                                activity,
                                activity.getString(R.string.name_too_short),
                                Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // update name
            book.name = name;
            db.updateBook(book, true);
            fragment.refreshBooks();

            // close prompt
            dialog.dismiss();
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentBookList.onClick", e);
        }
    }
}
