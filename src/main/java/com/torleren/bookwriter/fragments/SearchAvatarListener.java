/*
 * Serves avatar requests from StoriesFragment's list by running one AvatarRequestTask per request;
 * the task receives this listener along with the request data.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

/**
 * Starts one background thread per avatar request so the download never blocks the UI thread.
 */
final class SearchAvatarListener implements ActionListener {
    final StoriesFragment fragment;

    SearchAvatarListener(
            StoriesFragment storiesFragment) {
        this.fragment = storiesFragment;
    }

    @Override
    public final void onActionSelected(String argument, String url, View view,
            ImageType type, View[] hideView) {
        // Requests made while this check fails start no thread at all.
        if (fragment.isAdded() && ! fragment.isDetached()) {
            // The second parameter goes to the task as the URL and the first as argument, so
            // callers must pass them in that order.
            Thread thread = new Thread(new AvatarRequestTask(this,
                    url, type, view, argument, hideView));
            thread.setName("AvatarRequest Thread");
            thread.start();
        }
    }
}
