/*
 * Runnable that puts a user image bitmap into an ImageView if the view's tag still matches the
 * expected key. A null tag always accepts the bitmap. A String tag must equal the key. For a
 * String[] tag only element zero is checked. Tags of other types are ignored.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class UserImageUpdater implements Runnable {
    private final Activity activity;
    private final Bitmap bitmap;
    private final ImageView view;
    private final String tag;

    UserImageUpdater(ImageView view, Bitmap bitmap, String tag, Activity activity) {
        this.view = view;
        this.bitmap = bitmap;
        this.tag = tag;
        this.activity = activity;
    }


    public final void run() {
        try {
            // Untagged views take any bitmap and return early, so the type checks below run only
            // for tagged views.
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
                // Example: tag {"u42", ...} with key "u42" sets the image, key "u7" leaves it
                // alone.
                if (data[0] == null || data[0].equals(this.tag)) {
                    this.view.setImageBitmap(this.bitmap);
                }
            }

        } catch (Exception e) {
            // Exceptions are caught and logged rather than thrown.
            BookWriterTools.logException(this.activity, "BW.FragmentStory.getUserImage.runOnUIThread", e);
        }
    }
}
