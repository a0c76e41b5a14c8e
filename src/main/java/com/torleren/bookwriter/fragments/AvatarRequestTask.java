/*
 * Loads a bitmap for a url and posts an AvatarUiUpdate through runOnUiThread, so that all view
 * changes happen on the UI thread. It first checks that the owning fragment is still attached. It
 * then tries the cache keyed by the url, downloads on a miss and caches the result, and makes the
 * bitmap circular for ImageType.Users. The view, argument and hideView are only carried through to
 * AvatarUiUpdate.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarRequestTask implements Runnable {
    /**
     * Package-visible because AvatarUiUpdate reads task.parent to check the same fragment again
     * before touching the view.
     */
    final SearchAvatarListener parent;
    private final String url;
    private final ImageType type;
    private final View view;
    /**
     * Compared with the view's tag in AvatarUiUpdate to tell whether the view still belongs to
     * this request.
     */
    private final String argument;
    private final View[] hideView;

    AvatarRequestTask(
            SearchAvatarListener avatarRequestListener,
            String url,
            ImageType type, View view,
            String argument,
            View[] hideView) {
        this.parent = avatarRequestListener;
        this.url = url;
        this.type = type;
        this.view = view;
        this.argument = argument;
        this.hideView = hideView;
    }

    @Override
    public final void run() {
        // getActivity() returns null for a fragment that is not added, so all work is skipped once
        // the fragment is gone.
        if (parent.fragment.isAdded() && ! parent.fragment.isDetached()) {
            Activity activity = parent.fragment.getActivity();
            String url = this.url;
            try {
                // Use the cached image if there is one, otherwise download and cache it
                Bitmap bitmap = BookWriterTools.getCachedImage(activity, url);
                if (bitmap == null) {
                    bitmap = WebInterface.loadImage(url, type);
                    // Only a non-null download is cached, so a failed load is tried again on the
                    // next request rather than stored.
                    if (bitmap != null) {
                        BookWriterTools.cacheImage(activity, url, bitmap);
                    }
                }
                if (bitmap != null) {
                    // The cache holds the bitmap as downloaded, so the circular crop for user
                    // avatars is applied again on each use.
                    Bitmap displayBitmap = type == ImageType.Users
                            ? BookWriterTools.circulariseImage(activity, bitmap) : bitmap;
                    // Call back on the UI thread to load the
                    // image
                    Runnable runnable = new AvatarUiUpdate(this, view,
                            argument, displayBitmap, hideView);
                    activity.runOnUiThread(runnable);
                }
            } catch (Exception exception) {
            }
        }
    }
}
