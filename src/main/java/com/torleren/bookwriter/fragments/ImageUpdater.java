/*
 * Sets a bitmap on an ImageView when run, unless the view's tag shows the view now belongs to
 * another request. The tag may be missing, a String, or a String array whose first element holds
 * the key. Any other tag type leaves the image unchanged.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class ImageUpdater implements Runnable {
    private final Activity activity;
    private final Bitmap bitmap;
    private final ImageView view;
    private final String tag;

    ImageUpdater(ImageView view, Bitmap bitmap, String tag, Activity activity) {
        this.view = view;
        this.bitmap = bitmap;
        this.tag = tag;
        this.activity = activity;
    }


    public final void run() {
        try {
            // With no tag there is nothing to compare, so the bitmap is applied at once.
            if (this.view.getTag() == null) {
                this.view.setImageBitmap(this.bitmap);
                return;
            }
            if (this.view.getTag() instanceof String) {
                String str = (String) this.view.getTag();
                if (str == null || str.equals(this.tag)) {
                    this.view.setImageBitmap(this.bitmap);
                }
            } else if (this.view.getTag() instanceof String[]) {
                String[] data = (String[]) this.view.getTag();
                // Only element zero is compared; an empty array throws, and the catch below logs
                // it.
                if (data[0] == null || data[0].equals(this.tag)) {
                    this.view.setImageBitmap(this.bitmap);
                }
            }

        } catch (Exception e) {
            // Errors are logged with the activity passed in at construction.
            BookWriterTools.logException(this.activity, "BW.FragmentStory.getUserImage.runOnUIThread", e);
        }

    }
}
