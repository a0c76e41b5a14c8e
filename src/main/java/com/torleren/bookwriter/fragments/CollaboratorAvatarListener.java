/*
 * Supplies avatar images for the collaborate screen's user list. When a row asks for its avatar,
 * the request is passed to StoryFragment.loadUserImage with the item id, the image URL, the row's
 * view and the fragment's activity.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Called by UserAdapter to fill a row's avatar. rowView must be an ImageView.
 */
final class CollaboratorAvatarListener implements ActionListener {
	private CollaborateFragment fragment;

	CollaboratorAvatarListener(CollaborateFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onActionSelected(String itemId, String itemURL, View rowView, ImageType imageType, View[] rowViews) {
    	FragmentActivity activity = null;
    	
    	try {
    		if ((fragment.isAdded() == true) && (fragment.isDetached() == false)) {
    			activity = fragment.getActivity();
    			// Skipped when isAdded() is false or isDetached() is true, so the image load never
    			// targets a screen in that state.
    			StoryFragment.loadUserImage(itemId, activity, itemURL, (ImageView) rowView, false);
    		}
    	}
    	catch(Exception ex) {
    		BookWriterTools.logException(activity, "BW.FragmentCollaborate.mOnAvatarRequestListener",ex);
    	}    	    	
	}
	
}
