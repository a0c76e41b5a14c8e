/*
 * Avatar request handler for FragmentAuthorStories that passes each request to an
 * AuthorStoriesAvatarRunnable on its own thread.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

/**
 * Starts one new thread per avatar request so cache and network loading stay off the UI thread.
 */
final class AuthorStoriesAvatarListener implements ActionListener {
    /**
     * Package-private so the runnable can check the fragment's attachment and reach its activity
     * through this listener.
     */
    final FragmentAuthorStories fragment;

    AuthorStoriesAvatarListener(FragmentAuthorStories fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onActionSelected(final String url, final String imageKey, final View avatarView, final ImageType imageType, final View[] views) {
        // Requests made while the fragment is detached start no thread.
        if (this.fragment.isAdded() && !this.fragment.isDetached()) {
            // imageKey becomes the runnable's key and url becomes its tag, so the two arguments
            // change roles here.
            Thread t = new Thread(new AuthorStoriesAvatarRunnable(this, imageKey, imageType, avatarView, url, views));
            t.setName("AvatarRequest Thread");
            t.start();
        }
    }
}
