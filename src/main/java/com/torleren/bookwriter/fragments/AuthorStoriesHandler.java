/*
 * Message handler that applies background results to FragmentAuthorStories. Each message's arg1
 * selects one update: showing stories after a load, reporting an error, refreshing, showing a
 * toast, showing user details or switching the subscribe icon. Every update first checks that the
 * fragment is still added and not detached. Failures are logged together with the message's
 * contents.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Runs fragment updates on the handler's thread, chosen by msg.arg1 from 0 to 7; unknown codes do
 * nothing.
 */
final class AuthorStoriesHandler extends Handler {
    /**
     * The target of every update, read for its activity, its views and its subscribeButton.
     */
    private FragmentAuthorStories fragment;

    AuthorStoriesHandler(FragmentAuthorStories fragment) {
        // The no-argument Handler constructor binds to the Looper of the creating thread, so
        // messages are handled on that thread.
        super();
        this.fragment = fragment;
    }

    public final void handleMessage(Message msg) {
        // Kept outside the try so the log call can use it; it stays null if the fragment was not
        // attached.
        FragmentActivity activity = null;
        try {

            // Messages arriving after detach are dropped, because every case touches fragment
            // views.
            if (this.fragment.isAdded()) {
                if (!this.fragment.isDetached()) {
                    activity = this.fragment.getActivity();

                    switch (msg.arg1) {
                        // Error report: obj must be Object[]{ErrorCode, stage String}. The list is
                        // still shown and the progress bar hidden afterwards, but only when an
                        // activity is present.
                        case 0:
                            if (activity != null) {
                                // A message with arg1 0 whose obj has another shape fails a cast
                                // here, and the exception is logged.
                                Object[] data = (Object[]) msg.obj;
                                ErrorCode e = (ErrorCode) data[0];
                                String processStage = (String) data[1];
                                BookWriterTools.showErrorToast(activity, processStage, e);
                                this.fragment.displayStories();
                                this.fragment.hideProgressBar();
                                return;
                            }
                            // Without an activity the error is dropped, and the progress bar stays
                            // visible.
                            return;
                        // Success: shows the loaded stories and ends the progress display.
                        case 1:
                            // Stories are drawn before the progress bar is hidden, the same order
                            // as in the error case.
                            this.fragment.displayStories();
                            this.fragment.hideProgressBar();
                            return;
                        // Reloads the stories without touching the progress bar.
                        case 2:
                            this.fragment.refreshStories();
                            return;
                        // Shows a short toast only when obj is a String.
                        case 3:
                            if (msg.obj != null && msg.obj instanceof String)
                                Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                            return;
                        // Hides the progress bar only, leaving the list unchanged.
                        case 4:
                            this.fragment.hideProgressBar();
                            return;
                        // Static helper of the fragment, called with this handler's fragment.
                        case 5:
                            FragmentAuthorStories.displayUserDetails(this.fragment);
                            return;
                        // Restores the unsubscribed icon, picking the variant that matches the
                        // current theme.
                        case 6:
                            if (MyApplication.isLightTheme(activity)) {
                                this.fragment.subscribeButton.setImageResource(R.drawable.subscribe);
                                return;
                            } else {
                                this.fragment.subscribeButton.setImageResource(R.drawable.subscribe_dark);
                                return;
                            }
                        // Shows the subscribed icon in either theme.
                        case 7:
                            this.fragment.subscribeButton.setImageResource(R.drawable.ic_subscribed);
                            return;
                    }
                }
            }

        } catch (Exception e) {
            // arg1, arg2 and obj go into the log so a failing message can be identified.
            BookWriterTools.logException(activity, "FragmentAuthorStories.messageHandler.handleMessage\n" + "arg1 = " + String.valueOf(msg.arg1) + "\n" + "arg2 = " + String.valueOf(msg.arg2) + "\n" + "Obj = " + (msg.obj == null ? "NULL" : msg.obj.toString()), e);
        }
    }
}
