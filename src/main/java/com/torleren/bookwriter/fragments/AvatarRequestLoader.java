/*
 * Acts as the ActionListener that views call to request an image, turning each call into an
 * AvatarLoadTask that runs on its own named thread.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;

/**
 * Starts one background thread per avatar request, but only when fragment.isAdded() holds and
 * fragment.isDetached() does not.
 */
final class AvatarRequestLoader implements ActionListener {
    /**
     * Package-visible so the load task and the applier it posts can check this fragment's
     * lifecycle and reach its activity.
     */
    final ExploreFragment fragment;
    
    AvatarRequestLoader(ExploreFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onActionSelected(String requestPictureName, String avatarUrl, View hostView, ImageType imageType, View[] contents) {
        if (!fragment.isAdded() || fragment.isDetached()) {
            return;
        }
        // Argument order differs from onActionSelected: avatarUrl becomes the image key, and
        // requestPictureName becomes the tag the view must still carry when the bitmap is applied.
        Thread avatarRequest = new Thread(new AvatarLoadTask(this, avatarUrl, imageType, hostView, requestPictureName, contents));
        avatarRequest.setName("AvatarRequest Thread");
        avatarRequest.start();
    }
}
