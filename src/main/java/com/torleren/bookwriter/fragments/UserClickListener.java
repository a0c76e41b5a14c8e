/*
 * Opens a user profile when a user item is clicked. The clicked view's tag must be a String array
 * holding the user id and then the user name. Clicks on a detached fragment, or with a tag of
 * another type, do nothing, and exceptions are logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class UserClickListener implements View.OnClickListener {
    private StoriesFragment fragment;

    UserClickListener(
            StoriesFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        if (fragment.isAdded() && ! fragment.isDetached()) {
            try {
                activity = fragment.getActivity();
                // Navigate to user profile page
                if (v.getTag() instanceof String[]) {
                    String[] ids = (String[]) v.getTag();
                    // For example, a tag of {"u7", "writer"} loads profile u7 with the name
                    // "writer". A one-entry tag is ignored, and entries after the second are never
                    // read.
                    if (ids.length > 1) {
                        String userId = ids[0];
                        String userName = ids[1];
                        fragment.loadUserProfile(userId, userName);
                    }
                }
            } catch (Exception e) {
                BookWriterTools.logException(activity,
                        "BW.FragmentSearch.mOnUserClickListener.onClick",
                        e);
            }
        }
    }
}
