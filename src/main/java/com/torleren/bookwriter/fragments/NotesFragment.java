package com.torleren.bookwriter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.LinedEditText;

/**
 * Shows and edits the notes of one book; the changed flag decides whether onPause() writes them
 * back to the database.
 */
public final class NotesFragment extends Fragment {

    /**
     * Package-private so the editor listeners can set it; cleared by a save, by clearChanged, or
     * on a fresh create.
     */
    boolean changed = false;

    // Bundle key for the changed flag
    private String CHANGED_STATE_KEY = "mChanged";

    // The ID of the book that this fragment is showing
    private int bookId;

    private Book book;
    private LinedEditText notesEditor;

    // Called when the fragment is first created
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Load the book ID passed in using the bundle (given when the fragment is launched)
            if(getArguments().containsKey("book_id")) {
                // Without a "book_id" argument bookId stays 0.
                bookId = getArguments().getInt("book_id");
            }

            if(savedInstanceState == null) {
                changed = false;
            } else if(savedInstanceState.containsKey(CHANGED_STATE_KEY)) {
                changed = savedInstanceState.getBoolean(CHANGED_STATE_KEY);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(getActivity(), "BW.FragmentNotes.onCreate", ex);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing txtNotes
        final View rootView = inflater.inflate(R.layout.fragment_notes, container, false);

        notesEditor = (LinedEditText) rootView.findViewById(R.id.txtNotes);

        // Set the font size from preferences
        notesEditor.setTextSize(MyApplication.getEditFontSize(getActivity()));

        // Should we show lines?
        notesEditor.setShowLines(MyApplication.isShowLines(getActivity()));

        // Note everytime there is a change
        notesEditor.setOnChangedListener(new NotesChangeListener(this));
        // Both the editor's own listener and any text edit mark the notes changed.
        notesEditor.addTextChangedListener(new NotesTextWatcher(this));

        // Return the layout we just created
        return rootView;
    }

    @Override
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public final void onPause() {
        FragmentActivity context = null;

        try {
            if(isAdded() && !isDetached()) {
                context = getActivity();
                // Save the book
                if (changed) {
                    // Notes are written only when changed; untouched notes cause no database
                    // write.
                    saveNotes(context);
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(context, "BW.FragmentNotes.onPause", ex);
        }

        // super.onPause() runs after the save attempt, even if saving threw.
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        FragmentActivity context = null;

        try {
            if(!isAdded() || isDetached()) {
                return;
            }

            context = getActivity();

            // Load the book from database based on its ID
            book = BookDatabaseHelper.getInstance(getActivity()).getBook(bookId);

            if(book != null) {
                notesEditor.setText(book.notes);
            }
        } catch (Exception ex) {
            BookWriterTools.logException(context, "BW.FragmentNotes.onResume", ex);
        }
    }

    // Save the notes
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (book != null) {
            // Copies the text into the in-memory book only; nothing is written to the database
            // here.
            book.notes = notesEditor.getText().toString();
        }

        // Only the flag goes into the bundle; the text comes back from the database in onResume().
        outState.putBoolean(CHANGED_STATE_KEY, changed);
    }

    // Called from the activity when we need to clear all changes
    public final void clearChanged() {
        changed = false;
    }

    // Save the notes to the database
    public final void saveNotes(Context context) {
        try {
            BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(context);
            // The book is read fresh, so the update keeps its stored fields and replaces only the
            // notes.
            Book book = dbHelper.getBook(bookId);
            if(notesEditor != null && notesEditor.getText() != null) {
                book.notes = notesEditor.getText().toString();
                dbHelper.updateBook(book, true);
                // Cleared only after updateBook returns without throwing.
                changed = false;
            }
        } catch (Exception ex) {
            BookWriterTools.logException(context, "BW.FragmentNotes.saveBook", ex);
        }
    }
}
