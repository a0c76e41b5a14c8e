/*
 * Runnable that fetches one user's details for FragmentAuthorStories.userId through
 * WebInterface.userGet and reports to that fragment's handler. On success it stores the User in
 * fragment.userDetails before sending arg1 5, so the field is set when the message arrives. On
 * failure it sends arg1 0 with the error code and a message string.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;

final class UserLoader implements Runnable {

    private final Activity activity;
    private FragmentAuthorStories fragment;

    UserLoader(FragmentAuthorStories fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (fragment.isAdded() && !fragment.isDetached()) {
            ObjectResult result = WebInterface.userGet(activity, fragment.userId);
            // Built with new Message rather than obtainMessage; sendMessage sets the handler as
            // the target.
            Message message = new Message();
            if (result.code == ErrorCode.NoError) {
                fragment.userDetails = (User)result.value;
                message.arg1 = 5;
            } else {
                message.arg1 = 0;
                message.obj = new Object[]{result.code, activity.getString(R.string.error_getting_user)};
            }
            fragment.handler.sendMessage(message);
        }
    }
}
