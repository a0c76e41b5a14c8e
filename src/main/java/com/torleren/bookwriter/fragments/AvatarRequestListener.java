/*
 * Loads a user's avatar into a list row's image view on request, by passing the fragment's
 * activity and the given ids to StoryFragment.loadUserImage. The fragment hands this listener to
 * each UserAdapter it creates. It does nothing once the fragment is no longer added or has been
 * detached, and logs any exception.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.torleren.bookwriter.listeners.ActionListener;
import com.torleren.bookwriter.model2.ImageType;
import com.torleren.bookwriter.tools.BookWriterTools;

final class AvatarRequestListener implements ActionListener {
    
	AvatarRequestListener(ChooseUserFragment fragment) {
		this.fragment = fragment;
	}
    /** The fragment that execute this listener. */
    private	ChooseUserFragment fragment = null;
    public void onActionSelected(String actionId, String userId,
	    View viewClicked, ImageType imageType, View[] views) {
    	FragmentActivity activity = null;
		try {
        	if(!fragment.isAdded())return;
        	if(fragment.isDetached())return;
			activity = fragment.getActivity();
			// viewClicked must be an ImageView; any other view throws ClassCastException, which
			// the catch below logs.
			ImageView avatar = (ImageView)viewClicked;
			StoryFragment.loadUserImage(actionId, activity, userId, avatar, false);
		} catch (Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentChooseUser.mOnAvatarRequestListener", e);
		}
	}
}
