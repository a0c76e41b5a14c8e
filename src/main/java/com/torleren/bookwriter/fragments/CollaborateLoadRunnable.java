package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Creates the collaboration for one book under the current user's id; the cover upload that
 * follows runs only for books with a cover image.
 */
final class CollaborateLoadRunnable implements Runnable {
    private CollaborateFragment owner;
    private final Book item;

    CollaborateLoadRunnable(CollaborateFragment owner, Book book) {
        this.owner = owner;
        this.item = book;
    }

    public final void run() {
        if ((owner.isAdded()) && (!owner.isDetached())) {
            FragmentActivity localFragmentActivity = owner.getActivity();
            String str = MyApplication.getUserId(localFragmentActivity);
            owner.pushCollaboration(str, item);
            if (item.hasCoverImage()) {
                owner.uploadCollaborationCover(localFragmentActivity);
            }
        }
    }
}
