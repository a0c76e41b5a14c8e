/*
 * While the explore fragment is added, it loads the top-rated list through getStories on whatever
 * thread runs it. The logged-in user id is passed when present; when none is stored, the literal
 * "INITIAL" is passed in its place. Exceptions are logged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class RefreshStoriesRunnable implements Runnable {
    private ExploreFragment owner;

    RefreshStoriesRunnable(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void run() {
        FragmentActivity localActivity = null;
        try {
            if ((owner.isAdded()) && (!owner.isDetached())) {
                localActivity = owner.getActivity();
                String str = MyApplication.getUserId(localActivity);
                if (str == null) {
                    owner.getStories("INITIAL", StoryListType.TopRated);
                } else {
                    owner.getStories(str, StoryListType.TopRated);
                }
            }
        } catch (Exception localException) {
            BookWriterTools.logException(localActivity, "BW.FragmentExplore.refreshStories", localException);
        }
    }
}
