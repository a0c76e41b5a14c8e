/*
 * Dialog click handler that, for whichever button was pressed, passes the chosen story's id, owner
 * id and sync flag to the owner's searchStories with the visibility flag inverted.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;

import com.torleren.bookwriter.model.Story;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final StoriesActionListener owner;
    private final Story book;
    private final boolean visible;

    ConfirmClickListener(StoriesActionListener owner, Story book, boolean visible) {
        this.owner = owner;
        this.book = book;
        this.visible = visible;
    }

    public final void onClick(DialogInterface dialog, int which) {
        owner.searchStories(book.storyId, book.userId, book.synced, !visible);
    }
}
