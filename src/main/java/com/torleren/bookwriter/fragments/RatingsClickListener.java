/*
 * Opens the reviews for a book row in FragmentBookList. The tapped view's tag holds the Book, and
 * the static FragmentBookList.showReviews does the work with this fragment as its first argument.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.tools.BookWriterTools;

final class RatingsClickListener implements View.OnClickListener {
    /**
     * The list fragment whose attachment state gates each tap.
     */
    private FragmentBookList fragment;
    
    RatingsClickListener(FragmentBookList f) {
        fragment = f;
    }
    
    /**
     * The attachment checks run first so that the host activity is available for logging.
     */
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
            
            // Used only as the logging context if showReviews throws.
            activity = fragment.getActivity();

            // The tag is passed to showReviews as is. No null check is made here, unlike in
            // BookClickListener.
            Book book = (Book) v.getTag();

            // show the reviews of this book
            FragmentBookList.showReviews(fragment, book);
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentBookList.mUnpublishListener", e);
        }
    }

}
