package com.torleren.bookwriter.fragments;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks the notes changed after any edit, including text set by code such as the load in
 * onResume(); the other two callbacks do nothing.
 */
final class NotesTextWatcher implements TextWatcher {
    private NotesFragment fragment;

    NotesTextWatcher(NotesFragment notesFragment) {
        this.fragment = notesFragment;
    }

    // Note the change
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
    @Override
    public final void afterTextChanged(Editable editable) {
        fragment.changed = true;
    }
}
