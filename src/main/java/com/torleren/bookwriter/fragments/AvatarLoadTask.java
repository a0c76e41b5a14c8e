/*
 * Background job that finds a bitmap for a view and hands it to the UI thread. It tries the image
 * cache, falls back to WebInterface.loadImage, caches any download and makes user images round. It
 * then posts an AvatarApplier with the original target, tag and hidden views.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarLoadTask implements Runnable {
    /**
     * Package-visible so AvatarApplier can reach the fragment through it.
     */
    final AvatarRequestLoader owner;
    /**
     * Used both as the cache key and as the download URL.
     */
    private final String imageKey;
    private final ImageType imageType;
    private final View target;
    private final String expectedTag;
    private final View[] hiddenViews;
    
    AvatarLoadTask(AvatarRequestLoader owner, String imageKey, ImageType imageType, View target, String expectedTag, View[] hiddenViews) {
        this.owner = owner;
        this.imageKey = imageKey;
        this.imageType = imageType;
        this.target = target;
        this.expectedTag = expectedTag;
        this.hiddenViews = hiddenViews;
    }
    
    @Override
    public final void run() {
        // Checked again here because the thread may start after the fragment was removed.
        if (!owner.fragment.isAdded() || owner.fragment.isDetached()) {
            return;
        }
        Activity activity = owner.fragment.getActivity();
        String url = imageKey;
        try {
            // If not in cache, get from web service
            Bitmap bitmap = BookWriterTools.getCachedImage(activity, url);
            if (bitmap == null) {
                bitmap = WebInterface.loadImage(url, imageType);
                if (bitmap != null) {
                    BookWriterTools.cacheImage(activity, url, bitmap);
                }
            }
            if (bitmap != null) {
                // Only ImageType.Users bitmaps are made circular; other types are applied as
                // loaded.
                if (imageType == ImageType.Users) {
                    bitmap = BookWriterTools.circulariseImage(activity, bitmap);
                }
                // Nothing is posted when neither the cache nor the web returns a bitmap, so the
                // view keeps whatever image it had.
                activity.runOnUiThread(new AvatarApplier(this, target, expectedTag, bitmap, hiddenViews));
            }
        }
        catch (Exception e) {}
    }
}
