/*
 * Handles taps on a book's publish control. The Book comes from the clicked view's tag and is
 * passed, together with the fragment, to FragmentBookList.publishBook.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

final class PublishClickListener implements View.OnClickListener {
    private FragmentBookList fragment;
    
    PublishClickListener(FragmentBookList f) {
        fragment = f;
    }
    
    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            if (!fragment.isAdded()) {
                return;
            }
            
            if (fragment.isDetached()) {
                return;
            }
            
            activity = fragment.getActivity();

            // Unlike in BookClickListener, a null tag is not treated specially here; it goes
            // straight to publishBook, and any exception is logged.
            Book book = (Book) v.getTag();

            // publish this book
            FragmentBookList.publishBook(fragment, book);
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentBookList.mPublishListener", e);
        }
    }
    
}
