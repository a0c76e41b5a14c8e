package com.torleren.bookwriter.fragments;

/**
 * Host activity callbacks for a name being selected, saved or removed, by name ID.
 */
public interface NameCallbacks {
    public void onNameSelected(int nameID);
    public void onNameSaved();
    public void onNameRemoved(int nameID);
}
