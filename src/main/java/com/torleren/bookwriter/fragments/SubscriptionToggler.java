/*
 * Background job that flips the user's subscription to the author shown by the
 * SubscribeClickListener's owner. It removes or adds the subscription through the web service,
 * depending on owner.subscribed. It mirrors the change in the local database, updates the flag and
 * posts a Message to owner.handler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

final class SubscriptionToggler implements Runnable {
    private SubscribeClickListener holder;

    SubscriptionToggler(SubscribeClickListener holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        if (!holder.owner.isAdded() || holder.owner.isDetached()) {
            return;
        }
        Activity activity = holder.owner.getActivity();
        // owner.subscribed is read here to pick the direction and written only on success, so a
        // failed call leaves it as it was.
        if (holder.owner.subscribed) {
            ObjectResult removeResult = WebInterface.userRemoveUserSubscription(activity, MyApplication.getUserId(activity), MyApplication.getPassword(activity), holder.owner.userId);
            // Success needs both ErrorCode.NoError and a returned value of 0; any other value
            // counts as a failure and leaves the flag and the database untouched.
            if (removeResult.code == ErrorCode.NoError && (int) removeResult.value == 0) {
                BookDatabaseHelper.getInstance(activity).deleteAuthor(holder.owner.userDetails);
                holder.owner.subscribed = false;
                Message msg = holder.owner.handler.obtainMessage();
                // arg1 6 reports a completed unsubscribe and 7 a completed subscribe; 0 is the
                // shared failure code, with {ErrorCode, text} in obj.
                msg.arg1 = 6;
                holder.owner.handler.sendMessage(msg);
            }
            else {
                Message msg = holder.owner.handler.obtainMessage();
                msg.arg1 = 0;
                msg.obj = new Object[] {removeResult.code, activity.getString(R.string.error_unsubscribing_user)};
                holder.owner.handler.sendMessage(msg);
            }
        }
        else {
            ObjectResult addResult = WebInterface.userAddUserSubscription(activity, MyApplication.getUserId(activity), MyApplication.getPassword(activity), holder.owner.userId);
            if (addResult.code == ErrorCode.NoError && (int) addResult.value == 0) {
                BookDatabaseHelper.getInstance(activity).insertAuthor(holder.owner.userDetails);
                holder.owner.subscribed = true;
                Message msg = holder.owner.handler.obtainMessage();
                msg.arg1 = 7;
                holder.owner.handler.sendMessage(msg);
            }
            else {
                Message msg = holder.owner.handler.obtainMessage();
                msg.arg1 = 0;
                msg.obj = new Object[] {addResult.code, activity.getString(R.string.error_subscribing_user)};
                holder.owner.handler.sendMessage(msg);
            }
        }
    }
}
