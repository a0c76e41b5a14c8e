/*
 * Category click handler for FragmentAuthorStories: it forwards the clicked view's tag to the
 * fragment's callbacks as the chosen category.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Click handler whose view tag holds the category id as a String, passed straight to the host
 * callbacks.
 */
final class AuthorStoriesCategoryClickListener implements View.OnClickListener {
    private FragmentAuthorStories fragment;

    AuthorStoriesCategoryClickListener(FragmentAuthorStories fragment) {
        super();
        this.fragment = fragment;
    }

    public final void onClick(View view) {
        // Declared outside the try so the catch can pass it to the logger; it is still null if the
        // failure happened before it was set.
        FragmentActivity activity = null;
        try {

            // Only acts while the fragment is attached, so callbacks are not used after detach.
            if (this.fragment.isAdded() && !this.fragment.isDetached()) {
                activity = this.fragment.getActivity();
                // A tag that is not a String makes this cast throw, and the exception is logged.
                String catID = (String) view.getTag();
                this.fragment.callbacks.selectCategory(catID);
            }

        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentAuthorStories.mCategoryListener.onClick", e);
        }
    }
}
