/*
 * Sets a loaded bitmap on an ImageView and hides any loading views. It does this only while the
 * requesting fragment is still attached and the view's tag still equals the request's argument.
 * Any exception is logged with the activity, which is still null if the failure came before
 * getActivity().
 */
package com.torleren.bookwriter.fragments;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarUiUpdate implements Runnable {
    /**
     * Gives access to the fragment through task.parent, so the attachment check uses the same
     * fragment as the request.
     */
    private AvatarRequestTask task;
    private final View imageView;
    private final String argument;
    private final Bitmap bitmap;
    private final View[] hideView;

    AvatarUiUpdate(
            AvatarRequestTask avatarRequestTask,
            View view,
            String argument,
            Bitmap bitmap,
            View[] hideView) {
        this.task = avatarRequestTask;
        this.imageView = view;
        this.argument = argument;
        this.bitmap = bitmap;
        this.hideView = hideView;
    }

    @Override
    public final void run() {
        // Declared outside the try so that the catch can pass it to logException.
        FragmentActivity activity = null;
        try {

            if (task.parent.fragment.isAdded() && ! task.parent.fragment.isDetached()) {

                activity = task.parent.fragment.getActivity();
                // The view may have been reused for another item in a list,
                // so only set the image if its tag still matches
                String imageViewTag = (String) imageView.getTag();
                // For example, a tag of "42" with argument "42" sets the image, while a tag of
                // "17" leaves the view showing its newer item.
                if (imageView != null && imageViewTag.equals(argument)) {
                    ((ImageView) imageView).setImageBitmap(bitmap);
                    // Hide the loading view if one has been
                    // specified
                    if (hideView != null) {
                        // Each entry must be non-null. GONE also frees the layout space of these
                        // views, unlike INVISIBLE.
                        for (View view : hideView) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity,
                    "BW.FragmentStories.mAvatarRequest.avatarRequest.runOnUIThread",
                    e);
        }
    }
}
