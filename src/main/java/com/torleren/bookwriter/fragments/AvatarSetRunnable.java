/*
 * Applies a loaded avatar bitmap to an ImageView, but only while the owning fragment, reached
 * through the request's listener, is still added and not detached, and only if the view's tag
 * still equals the tag captured for this request. On a match it also hides every view in the
 * optional companion array. Android view methods must run on the UI thread, so this runnable
 * belongs there.
 */
package com.torleren.bookwriter.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarSetRunnable implements Runnable {
    private AuthorStoriesAvatarRunnable request;
    private final Bitmap bitmap;
    private final View view;
    private final String tag;
    private final View[] views;

    AvatarSetRunnable(AuthorStoriesAvatarRunnable request, View view, String tag, Bitmap bitmap, View[] views) {
        super();
        this.request = request;
        this.view = view;
        this.tag = tag;
        this.bitmap = bitmap;
        this.views = views;
    }

    @Override
    public void run() {
        FragmentActivity activity = null;
        try {
            // Skips all work once the fragment has been removed or detached, so no view of a dead
            // screen is touched.
            if (request.listener.fragment.isAdded() && !request.listener.fragment.isDetached()) {
                activity = request.listener.fragment.getActivity();
                String tag2 = (String) this.view.getTag();
                // If the view was given another tag after the request began, the bitmap is dropped
                // instead of overwriting the newer image.
                if (this.view != null && tag2.equals(this.tag)) {
                    ((ImageView) this.view).setImageBitmap(this.bitmap);
                    if (this.views != null) {
                        for (View v : this.views) {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentAuthorStories.mAvatarRequest.avatarRequest.runOnUIThread", e);
        }
    }
}
