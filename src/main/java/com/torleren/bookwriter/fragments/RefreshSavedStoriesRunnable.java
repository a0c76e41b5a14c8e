/*
 * Runs only while the explore fragment is added and a user id is stored; it then calls
 * userGetSubscriptions with that id and the stored password. Only a NoError result reaches
 * analyseSavedStories. Other codes are dropped, exceptions are logged with a fixed tag, and this
 * class posts no handler message itself.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Fetches the user's story subscriptions and passes them to analyseSavedStories, still on the
 * background thread.
 */
final class RefreshSavedStoriesRunnable implements Runnable {
    private ExploreFragment owner;

    RefreshSavedStoriesRunnable(ExploreFragment owner) {
        this.owner = owner;
    }

    public final void run() {
        FragmentActivity localActivity = null;
        try {
            if ((owner.isAdded()) && (!owner.isDetached())) {
                localActivity = owner.getActivity();
                String str = MyApplication.getUserId(localActivity);
                ListResult localListResult = null;
                if (str != null) {
                    // The password is not checked; only the user id gates the request.
                    localListResult = WebInterface.userGetSubscriptions(localActivity, str, MyApplication.getPassword(localActivity));
                    if (localListResult.code == ErrorCode.NoError) {
                        owner.analyseSavedStories(localListResult.items);
                    }
                }
            }
        } catch (Exception localException) {
            BookWriterTools.logException(localActivity, "BW.FragmentExplore.refreshSavedStories", localException);
        }
    }
}
