/*
 * Finds a bitmap for one image key and posts it to the UI thread. It checks the image cache first
 * and downloads for the given image type only on a miss, caching any downloaded bitmap. It then
 * posts an ImageSetTask that applies the bitmap to the target view only if the view's tag still
 * matches.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;

final class BitmapLoadTask implements Runnable {
    /**
     * The owning callback, through which run() reaches the nominate fragment; ImageSetTask reads
     * it again to recheck the fragment's state.
     */
    final AvatarRequestCallback owner;
    private final String imageKey;
    private final ImageType source;
    private final View target;
    private final String tag;
    private final View[] hideViews;

    BitmapLoadTask(AvatarRequestCallback callback, String key, ImageType type, View view, String viewTag, View[] views) {
        this.owner = callback;
        this.imageKey = key;
        this.source = type;
        this.target = view;
        this.tag = viewTag;
        this.hideViews = views;
    }

    @Override
    public final void run() {
        // Nothing runs unless isAdded() holds and isDetached() does not.
        if (owner.nominateFragment.isAdded() && !owner.nominateFragment.isDetached()) {
            Activity activity = owner.nominateFragment.getActivity();
            String imageKey = this.imageKey;
            try {
                Bitmap bitmap = BookWriterTools.getCachedImage(activity, imageKey);
                if (bitmap == null) {
                    bitmap = WebInterface.loadImage(imageKey, source);
                    if (bitmap != null) {
                        BookWriterTools.cacheImage(activity, imageKey, bitmap);
                    }
                }
                if (bitmap != null) {
                    activity.runOnUiThread(new ImageSetTask(this,target,tag,bitmap,hideViews));
                }
            } catch (Exception ex) {
                // Failures while loading the image are ignored
            }
        }
    }
}
