/*
 * Fills sender avatars in the conversation list by forwarding each adapter request to
 * StoryFragment.loadUserImage with the owning fragment's activity. It does this only while that
 * fragment is added and not detached, and failures are logged rather than thrown.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Loads a sender's avatar for the conversation adapter, passing filePath and imageUrl unchanged to
 * ImageHelper.
 */
final class ConversationAvatarListener implements ActionListener {
    private ConversationFragment owner;

    ConversationAvatarListener(ConversationFragment owner) {
        this.owner = owner;
    }

    /**
     * ActionListener's signature supplies imageType and otherViews, which this method does not
     * read.
     */
    public final void onActionSelected(String filePath, String imageUrl, View imageView, ImageType imageType, View[] otherViews) {
        FragmentActivity localActivity = null;
        try {
            if ((owner.isAdded()) && (!owner.isDetached())) {
                localActivity = owner.getActivity();
                // imageView must be an ImageView; a failed cast is caught and logged.
                StoryFragment.loadUserImage(filePath, localActivity, imageUrl, (ImageView) imageView, false);
            }
        } catch (Exception localException) {
            // localActivity is null if the failure happened before getActivity, so the log call
            // may receive null.
            BookWriterTools.logException(localActivity, "BW.FragmentConversation.mOnAvatarRequestListener", localException);
        }
    }
}
