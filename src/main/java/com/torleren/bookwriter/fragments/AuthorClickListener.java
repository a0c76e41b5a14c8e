/*
 * Opens a user profile on the ExploreFragment when an author view is clicked, but only while the
 * fragment is added and not detached.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AuthorClickListener implements View.OnClickListener {
    private ExploreFragment fragment;

    AuthorClickListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.isAdded() && !fragment.isDetached()) {
            try {
                // A String[] tag carries {userId, userName} directly; any other tag, including
                // null, means the User object is read from the tag of the R.id.txtAuthor child
                // instead.
                if (view.getTag() == null || !(view.getTag() instanceof String[])) {
                    User user = (User) view.findViewById(R.id.txtAuthor).getTag();
                    fragment.loadUserProfile(user.userId, user.userName);
                }
                else {
                    String[] userInfo = (String[]) view.getTag();
                    fragment.loadUserProfile(userInfo[0], userInfo[1]);
                }
            }
            catch (Exception e) {
                // A missing child or a tag of the wrong type throws here, and the click is only
                // logged, with no context.
                BookWriterTools.logException(null, "BW.FragmentExplore.mOnUserClickListener.onClick", e);
            }
        }
    }
}
