/*
 * Loads a user's avatar off the UI thread and posts it to the UI thread for display. For the
 * signed-in user it uses the avatar the application holds and posts it unchanged. For any other
 * user, a call without forceDownload shows the cached file and starts a second task with
 * forceDownload true. That second task downloads the image and caches it. Other users' images are
 * made circular first, and a null at any step ends the task without an update.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.MyApplication;

final class UserImageTask implements Runnable {
    /**
     * loadUserImage passes the user id into this field.
     */
    private final String storyId;
    private final Activity activity;
    private final String fileName;
    private final ImageView imageView;
    private final boolean forceDownload;

    UserImageTask(String storyId, Activity activity, boolean forceDownload, String fileName, ImageView imageView) {
        this.storyId = storyId;
        this.activity = activity;
        this.forceDownload = forceDownload;
        this.fileName = fileName;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        try {
            Bitmap bm;

            if (storyId.equals(MyApplication.getUserId(activity))) {
                bm = MyApplication.getUserAvatar(activity);
                activity.runOnUiThread(new UserImageUpdater(imageView, bm, storyId, activity));
            } else {

                if (forceDownload == false) {
                    // Show the cached image now and refresh it from the network in the background
                    bm = com.torleren.bookwriter.tools.BookWriterTools.getCachedImage(activity, fileName);
                    // The spawned task has forceDownload true, so it never spawns another, and it
                    // runs even when the cache held nothing.
                    StoryFragment.loadUserImage(storyId, activity, fileName, imageView, true);
                } else {
                    bm = WebInterface.loadImage(fileName, ImageType.Users);
                    if (bm != null)
                        com.torleren.bookwriter.tools.BookWriterTools.cacheImage(activity, fileName, bm);
                }
                // With no cached file the task ends here, and the network task started above may
                // still show an image later.
                if (bm == null)
                    return;
                bm = com.torleren.bookwriter.tools.BookWriterTools.circulariseImage(activity, bm);
                if (bm == null)
                    return;
                activity.runOnUiThread(new ImageUpdater(imageView, bm, storyId, activity));
            }
        } catch (Exception ignored) {
        }
    }
}
