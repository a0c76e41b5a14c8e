/*
 * Runnable that asks the ExploreFragment to fetch the book of the week for the current user id,
 * and logs any exception under its own tag.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Requests the book of the week. It runs only when fragment.isAdded() holds and
 * fragment.isDetached() does not.
 */
final class BookOfTheWeekRefresher implements Runnable {
    private ExploreFragment fragment;

    BookOfTheWeekRefresher(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                // Unlike the story and author refreshers, a null user id is passed straight
                // through here and is not replaced by "INITIAL".
                String userId = MyApplication.getUserId(activity);
                fragment.getBookOfTheWeek(userId);
            }
        }
        catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentExplore.refreshStories.RefreshBookOfTheWeek", e);
        }
    }
}
