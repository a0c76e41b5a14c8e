/*
 * Runs on the UI thread to put a loaded bitmap into an ImageView and hide the views passed with
 * it. The bitmap is applied only while the fragment is still added and the view's tag equals the
 * tag captured when the load started, so a view whose tag has since changed is left untouched. Any
 * exception is logged with the activity, which stays null if the fragment check did not pass.
 */
package com.torleren.bookwriter.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class ImageSetTask implements Runnable {
    private BitmapLoadTask task;
    private final View imageView;
    private final String expectedTag;
    private final Bitmap bitmap;
    private final View[] viewsToHide;

    ImageSetTask(BitmapLoadTask loadTask, View view, String expected, Bitmap decoded, View[] views) {
        this.task = loadTask;
        this.imageView = view;
        this.expectedTag = expected;
        this.bitmap = decoded;
        this.viewsToHide = views;
    }

    @Override
    public final void run() {
        FragmentActivity activity = null;
        try {
            // The isAdded()/isDetached() check is repeated because the state may have changed while
            // the load ran in the background.
            if (task.owner.nominateFragment.isAdded() && !task.owner.nominateFragment.isDetached()) {
                activity = task.owner.nominateFragment.getActivity();
                String tag = (String)imageView.getTag();
                if (imageView != null && tag.equals(expectedTag)) {
                    ((ImageView)imageView).setImageBitmap(bitmap);
                    // A null array means there is nothing to hide; hiding happens only after the
                    // bitmap was set.
                    if (viewsToHide != null) {
                        for (View view : viewsToHide) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.mAvatarRequest.avatarRequest.runOnUIThread", ex);
        }
    }
}
