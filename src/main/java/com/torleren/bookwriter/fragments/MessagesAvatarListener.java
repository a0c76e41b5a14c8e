/*
 * Loads avatars for the messages list. When a row requests an image, the request is sent to
 * StoryFragment.loadUserImage with the fragment's activity, and it is skipped while the fragment
 * is not added or is detached.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.tools.BookWriterTools;

final class MessagesAvatarListener implements ActionListener {
    private MessagesFragment fragment;

    MessagesAvatarListener(MessagesFragment owner) {
        fragment = owner;
    }

    /**
     * objId and objId2 go to loadUserImage as its first and third arguments, and callerPosition
     * and itemView are not read.
     */
    public final void onActionSelected(String objId, String objId2, View position, ImageType callerPosition, View[] itemView) {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();

                // position must be an ImageView, or the cast throws and is logged.
                StoryFragment.loadUserImage(objId, activity, objId2, (ImageView) position, false);
            }
        } catch (Exception e) {
            BookWriterTools.logException(activity, "BW.FragmentMessages.mOnAvatarRequestListener", e);
        }
    }
}
