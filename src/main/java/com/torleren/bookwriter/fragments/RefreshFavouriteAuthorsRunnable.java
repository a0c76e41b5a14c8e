/*
 * Fetches the logged-in user's author subscriptions on a background thread and saves them locally
 * through BookDatabaseHelper.saveFavouriteAuthors. Only after a successful save does it post to
 * the explore fragment's uiHandler, with arg1 1 and arg2 6. If there is no stored user id, the
 * server returns an error or the fragment is not added, nothing is saved and no message is posted.
 * Exceptions are logged.
 */
package com.torleren.bookwriter.fragments;

import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class RefreshFavouriteAuthorsRunnable implements Runnable {
    private ExploreFragment owner;

    RefreshFavouriteAuthorsRunnable(ExploreFragment owner) {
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
                    // Only the user id is checked before the request; the stored password is
                    // passed as read.
                    localListResult = WebInterface.userGetUserSubscriptions(localActivity, str, MyApplication.getPassword(localActivity));
                    if (localListResult.code == ErrorCode.NoError) {
                        // The save comes first, so the database already holds the new list when
                        // the message is posted.
                        BookDatabaseHelper.getInstance(localActivity).saveFavouriteAuthors(localListResult.items);
                        Message localMessage = owner.uiHandler.obtainMessage();
                        localMessage.arg1 = 1;
                        localMessage.arg2 = 6;
                        owner.uiHandler.sendMessage(localMessage);
                    }
                }
            }
        } catch (Exception localException) {
            BookWriterTools.logException(localActivity, "BW.FragmentExplore.refreshFavouriteAuthors", localException);
        }
    }
}
