/*
 * Worker that fetches one avatar bitmap, from the app cache first and then from the network, and
 * posts an AvatarSetRunnable to the UI thread to apply it. It reaches the fragment and activity
 * through the listener that started it.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Background loader: key is both the cache key and the download address, while tag is the value
 * later compared with the view's tag.
 */
final class AuthorStoriesAvatarRunnable implements Runnable {
    private final String key;
    /**
     * Gives access to the fragment, whose attachment is checked again when the thread runs.
     */
    final AuthorStoriesAvatarListener listener;
    /**
     * Passed to WebInterface.loadImage for downloads only; the cache lookup does not use it.
     */
    private final ImageType loader;
    private final View view;
    private final String tag;
    private final View[] views;

    AuthorStoriesAvatarRunnable(AuthorStoriesAvatarListener listener, String key, ImageType imageType, View avatarView, String url, View[] views) {
        super();
        this.listener = listener;
        this.key = key;
        this.loader = imageType;
        this.view = avatarView;
        this.tag = url;
        this.views = views;
    }

    @Override
    public final void run() {
        // Checked again because the fragment may have been detached between the thread starting
        // and running.
        if (this.listener.fragment.isAdded() && !this.listener.fragment.isDetached()) {
            Activity activity = this.listener.fragment.getActivity();
            // This one key is used for the cache read, the download and the cache write.
            String url = this.key;

            try {
                // The cache is checked first, so the network is used only on a miss.
                Bitmap bm = BookWriterTools.getCachedImage(activity, url);
                if (bm == null) {
                    bm = WebInterface.loadImage(url, this.loader);
                    // Only a successful download is cached; a null result is neither cached nor
                    // shown.
                    if (bm != null)
                        BookWriterTools.cacheImage(activity, url, bm);
                }

                if (bm != null) {
                    // View changes must run on the UI thread, so applying the bitmap is posted
                    // there.
                    activity.runOnUiThread(new AvatarSetRunnable(this, this.view, this.tag, bm, this.views));
                }
            } catch (Exception e) {
            }
        }
    }
}
