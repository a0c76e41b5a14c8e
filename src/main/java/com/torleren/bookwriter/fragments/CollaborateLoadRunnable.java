package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Loads the collaborator list for one book under the current user's id; the user refresh that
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
        if ((owner.o()) && (!owner.p())) {
            FragmentActivity localFragmentActivity = owner.getActivity();
            String str = MyApplication.getUserId(localFragmentActivity);
            CollaborateFragment.loadCollaborators(owner, str, item);
            if (item.hasCoverImage()) {
                CollaborateFragment.refreshUsers(owner, localFragmentActivity);
            }
        }
    }
}
