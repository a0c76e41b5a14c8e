/*
 * Opens a user's profile when a view tagged with that user's id and name is tapped, handing both
 * strings to the fragment's static loadUserProfile helper. Only an attached fragment is used, and
 * any exception from the lookup is logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Click handler expecting a String[] tag of {userID, userName}.
 */
final class AuthorStoriesUserClickListener implements View.OnClickListener {
    private FragmentAuthorStories fragment;

    AuthorStoriesUserClickListener(FragmentAuthorStories fragment) {
        super();
        this.fragment = fragment;
    }

    public final void onClick(View view) {
        FragmentActivity activity = null;
        if (this.fragment.isAdded() && !this.fragment.isDetached()) {

            // The try sits inside the attach check, so nothing is logged for detached clicks.
            try {
                activity = this.fragment.getActivity();
                // Other tag types and arrays shorter than two elements are ignored silently.
                if (view.getTag() instanceof String[]) {
                    String[] data = (String[]) view.getTag();
                    // Only indexes 0 and 1 are read, so extra elements in a longer array are
                    // ignored.
                    if (data.length > 1) {
                        String userID = data[0];
                        String userName = data[1];
                        // The fragment is passed in explicitly because loadUserProfile is a static
                        // helper.
                        FragmentAuthorStories.loadUserProfile(this.fragment, userID, userName);
                    }
                }
            } catch (Exception e) {
                BookWriterTools.logException(activity, "BW.FragmentAuthorStories.mOnUserClickListener.onClick", e);
            }
        }
    }
}
