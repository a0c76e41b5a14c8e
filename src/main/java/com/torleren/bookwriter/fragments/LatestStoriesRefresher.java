/*
 * Runnable that asks the ExploreFragment to load the Latest story list for the current user, and
 * logs any exception under its own tag.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Requests the latest story list. It runs only when fragment.isAdded() holds and
 * fragment.isDetached() does not.
 */
final class LatestStoriesRefresher implements Runnable {
    private ExploreFragment fragment;

    LatestStoriesRefresher(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                String userId = MyApplication.getUserId(activity);
                // When no user id is stored, the literal "INITIAL" is sent in its place, so the
                // request is still made.
                if (userId == null) {
                    fragment.getStories("INITIAL", StoryListType.Latest);
                }
                else {
                    fragment.getStories(userId, StoryListType.Latest);
                }
            }
        }
        catch (Exception e) {
            // activity is null in this log call if the failure happens before it is read.
            BookWriterTools.logException(activity, "BW.FragmentExplore.refreshStories.RefreshLatestStories", e);
        }
    }
}
