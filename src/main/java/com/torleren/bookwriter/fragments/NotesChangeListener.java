/*
 * Sets the notes fragment's changed flag whenever the lined editor reports a change, so that
 * onPause() writes the notes back to the database.
 */
package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.views.OnChangedListener;

final class NotesChangeListener implements OnChangedListener {
    private NotesFragment fragment;

    NotesChangeListener(NotesFragment notesFragment) {
        this.fragment = notesFragment;
    }

    @Override
    public final void onChanged() {
        fragment.changed = true;
    }
}
