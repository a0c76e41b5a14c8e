/*
 * Handles taps on book list entries. The tapped view's tag carries the Book: a null tag starts the
 * new-book flow through FragmentBookList.createNewBook, and a Book is reported by id to the host
 * through the fragment's callbacks.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

final class BookClickListener implements View.OnClickListener {
    private FragmentBookList fragment;
    
    BookClickListener(FragmentBookList f) {
        fragment = f;
    }
    
    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            // Clicks that arrive when the fragment is not added or is detached are dropped before
            // the activity or the callbacks are touched.
            if (!fragment.isAdded()) {
                return;
            }
            
            if (fragment.isDetached()) {
                return;
            }
            
            activity = fragment.getActivity();

            Book book = (Book) v.getTag();
            if (book == null) {
                // no book selected, prompt to add a new book
                FragmentBookList.createNewBook(fragment);
                return;

            }
            // callback to the host with the selected book
            fragment.callbacks.onItemSelected(book.bookId);

        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentBookList.mBookListener", e);
        }
    }
}
