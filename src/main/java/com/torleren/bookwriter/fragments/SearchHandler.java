/*
 * Carries results from StoriesFragment's worker threads back to the fragment; the subscribe and
 * unsubscribe tasks post code 3 with a confirmation text, or code 0 with an error pair. Each code
 * maps to fragment calls. Errors show a toast and then redisplay the list, and loaded data
 * redisplays it. Code 2 starts a new load, and code 4 only hides the loading indicator. Because it
 * is built with the no-argument Handler constructor, it runs on the looper of the thread that
 * creates it.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Runs on the handler's looper thread; msg.arg1 selects the action and msg.obj carries its data.
 */
final class SearchHandler extends Handler {
    /**
     * The fragment whose attachment state decides whether a message is handled or dropped.
     */
    private StoriesFragment fragment;

    SearchHandler(
            StoriesFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void handleMessage(Message msg) {
        FragmentActivity activity = null;
        try {

            // Messages that arrive while this check fails are dropped, not kept for later.
            if (! fragment.isAdded()) {
                return;
            }

            if (fragment.isDetached()) {
                return;
            }

            activity = fragment.getActivity();

            // Codes: 0 error, 1 show loaded stories, 2 reload, 3 toast text, 4 hide loading. Any
            // other code does nothing.
            int what = msg.arg1;
            switch (what) {
            case 0:
                // Without an activity the error is not shown and the list and loading state are
                // left unchanged.
                if (activity != null) {
                    // For code 0, obj must be Object[] {ErrorCode, String message}; any other
                    // shape throws and is logged below.
                    Object[] array = (Object[]) msg.obj;
                    ErrorCode errorCode = (ErrorCode) array[0];
                    String errorMessage = (String) array[1];
                    BookWriterTools.showErrorToast(activity, errorMessage,
                            errorCode);

                    // The list is redisplayed before the loading indicator is hidden, the same
                    // order as code 1.
                    fragment.displayStories();
                    fragment.hideLoading();
                }
                break;
            case 1:
                fragment.displayStories();
                fragment.hideLoading();
                break;
            case 2:
                // Code 2 starts a new load and leaves the loading indicator as it is.
                fragment.loadStories();
                break;
            case 3:
                // A null or non-String obj shows nothing.
                if (msg.obj != null && msg.obj instanceof String) {
                    String message = (String) msg.obj;
                    // For example, SearchSubscribeTask posts its story_subscribed text here.
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 4:
                fragment.hideLoading();
                break;
            }
        } catch (Exception e) {
            // Report the exception together with the message details
            String message = "FragmentStories.messageHandler.handleMessage\n"
                    + "arg1 = " + String.valueOf(msg.arg1) + "\n"
                    + "arg2 = " + String.valueOf(msg.arg2) + "\n" + "Obj = ";
            // The payload is written into the log text so the failing message can be identified.
            if (msg.obj == null) {
                message += "NULL";
            } else {
                message += msg.obj.toString();
            }

            // The log text puts arg1, arg2 and the payload's toString on separate lines after the
            // handler name.
            BookWriterTools.logException(activity, message, e);
        }
    }
}
