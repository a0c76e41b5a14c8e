/*
 * Runs on the UI thread to put a loaded avatar bitmap into its ImageView and hide the companion
 * views, after an AvatarLoadTask has fetched the bitmap on a background thread.
 */
package com.torleren.bookwriter.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarApplier implements Runnable {
    /**
     * Kept so the lifecycle check and the activity can reach the fragment through
     * request.owner.fragment.
     */
    private AvatarLoadTask request;
    private final View targetView;
    /**
     * Tag the view had when the load was requested, compared with its current tag at apply time.
     */
    private final String expectedTag;
    private final Bitmap bitmap;
    /**
     * May be null, in which case nothing is hidden.
     */
    private final View[] hiddenViews;
    
    AvatarApplier(AvatarLoadTask request, View targetView, String expectedTag, Bitmap bitmap, View[] hiddenViews) {
        this.request = request;
        this.targetView = targetView;
        this.expectedTag = expectedTag;
        this.bitmap = bitmap;
        this.hiddenViews = hiddenViews;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        try {
            // The fragment may have left its activity between the background load and this posted
            // run, so the method returns before touching any view.
            if (!request.owner.fragment.isAdded() || request.owner.fragment.isDetached()) {
                return;
            }
            activity = request.owner.fragment.getActivity();
            String s = (String) targetView.getTag();
            // Only apply the bitmap if the view still carries the requested tag
            if (targetView == null || !s.equals(expectedTag)) {
                return;
            }
            ((ImageView) targetView).setImageBitmap(bitmap);
            // Hide the accompanying views
            if (hiddenViews != null) {
                for (View current : hiddenViews) {
                    current.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {
            // activity is still null here if the failure happens before it is read.
            BookWriterTools.logException(activity, "BW.FragmentExplore.mAvatarRequest.avatarRequest.runOnUIThread", e);
        }
    }
}
