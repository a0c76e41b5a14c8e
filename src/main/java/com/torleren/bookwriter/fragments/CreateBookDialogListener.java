/*
 * Handles the confirm button of the create-book dialog. It reads the typed name, refuses short
 * names with a toast, inserts the book into the local database and refreshes the fragment's list.
 * When MyApplication says new books should be collaborated, it reloads the newest book from the
 * database. If that book's name matches and it is not yet collaborative, it is handed to
 * FragmentBookList.collaborateBook. Any exception is logged rather than thrown to the dialog.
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
import com.torleren.bookwriter.tools.MyApplication;

/**
 * On Click Listener for the CreateBook Dialog from FragmentBookList.
 * 
 */
final class CreateBookDialogListener implements DialogInterface.OnClickListener {
    
    private FragmentBookList fragment;
    private final EditText nameInput;
    
    CreateBookDialogListener(FragmentBookList f, EditText ni) {
        fragment = f;
        nameInput = ni;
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
            // Names are trimmed first and need at least five characters: "  Tale " trims to 4
            // characters and is refused, while "Tales" passes.
            if (name.length() <= 4) {
                Toast toast = Toast
                        .makeText(
                                activity,
                                activity.getString(R.string.name_too_short),
                                Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            db.insertBook(name);
            // Refreshing right after the insert shows the new book even when auto-collaboration is
            // off or stops below.
            fragment.refreshBooks();

            // check if we should automatically try
            // to collaborate book or not
            boolean autoCollab = MyApplication
                    .isCollaborateNewBooks(activity);

            // retrieve the new book & collaborate
            if (autoCollab) {
                Book newBook = db
                        .getLastCreatedBook();
                // insertBook returns nothing here, so the last created book is read back and its
                // name compared. On a mismatch the book is logged and not collaborated.
                if (!newBook.name.equals(name)) {
                    BookWriterTools
                            .logMessage(
                                    activity,
                                    "BW.FragmentBookList.createNewBook.onClick",
                                    "Incorrect Book Found - Expected : "
                                            + name
                                            + " - Received : "
                                            + newBook.name);
                    return;
                }

                if (!newBook
                        .isCollaborative()) {
                    FragmentBookList.collaborateBook(fragment,
                            newBook);
                }
            }

        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentBookList.createNewBook.onClick", e);
        }
    }
}
