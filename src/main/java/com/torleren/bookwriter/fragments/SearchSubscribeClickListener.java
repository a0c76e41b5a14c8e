/*
 * Reacts to the subscribe control on a story row in StoriesFragment. The tagged Story decides
 * between SearchUnsubscribeTask and SearchSubscribeTask, and either one starts only after a
 * network check. The tasks' results come back as code 3 or code 0 messages that SearchHandler
 * handles.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * The tagged Story's isPrivate flag picks the action: true unsubscribes and false subscribes. Both
 * actions need the network.
 */
final class SearchSubscribeClickListener implements View.OnClickListener {

    /**
     * Passed to each task, which posts through its messageHandler.
     */
    private StoriesFragment fragment;

    SearchSubscribeClickListener(StoriesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = null;

        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                // A null tag throws at story.isPrivate and is logged, and no task starts.
                Story story = (Story) v.getTag();
                // Each request runs on its own named thread and reports back through the
                // fragment's messageHandler.
                if (story.isPrivate) {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        // Only the unsubscribe path shows a toast before its thread starts.
                        Toast.makeText(activity, activity.getString(R.string.unsubscribing_story), Toast.LENGTH_SHORT).show();
                        // The task gets the tapped Story itself; it sends the storyId to the
                        // server and deletes the object locally on success.
                        Thread unsubscribeTask = new Thread(new SearchUnsubscribeTask(fragment, story));
                        unsubscribeTask.setName("Unsubscribe Story");
                        unsubscribeTask.start();
                    } else {
                        // When offline, the not-connected toast is shown and the progress bar is
                        // hidden, and no thread is started.
                        BookWriterTools.showNetworkNotConnected(activity);
                        fragment.hideLoading();
                    }
                } else {
                    if (BookWriterTools.isNetworkAvailable(activity)) {
                        // The subscribe task gets the same Story but reads only its storyId.
                        Thread getSubscribeTask = new Thread(new SearchSubscribeTask(fragment, story));
                        getSubscribeTask.setName("Subscribe Story");
                        getSubscribeTask.start();
                    } else {
                        BookWriterTools.showNetworkNotConnected(activity);
                        fragment.hideLoading();
                    }
                }
            }
        } catch (Exception ex) {
            // Catches failed tag casts and thread start failures alike.
            BookWriterTools.logException(activity, "BW.FragmentStories.mOnSubscribeClickListener.onClick", ex);
        }
    }
}
