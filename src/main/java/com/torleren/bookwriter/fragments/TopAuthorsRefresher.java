/*
 * Runnable that asks the ExploreFragment to load the top authors list for the current user id, and
 * logs any exception under its own tag.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Requests the top authors list. It runs only when fragment.isAdded() holds and
 * fragment.isDetached() does not.
 */
final class TopAuthorsRefresher implements Runnable {
    private ExploreFragment fragment;

    TopAuthorsRefresher(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                String userId = MyApplication.getUserId(activity);
                // A missing user id is replaced by the literal "INITIAL", as in the story list
                // refreshers, so the request is still made.
                if (userId == null) {
                    fragment.getUsers("INITIAL");
                }
                else {
                    fragment.getUsers(userId);
                }
            }
        }
        catch (Exception e) {
            // activity is still null here when the failure happens before getActivity is reached.
            BookWriterTools.logException(activity, "BW.FragmentExplore.refreshStories.RefreshTopAuthors", e);
        }
    }
}
