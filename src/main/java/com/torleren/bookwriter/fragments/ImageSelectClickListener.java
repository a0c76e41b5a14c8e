/*
 * Opens the image pick-and-crop flow for the profile fragment when clicked. It does nothing unless
 * the fragment is added and not detached, and it logs any exception instead of letting it leave
 * the click handler.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class ImageSelectClickListener implements View.OnClickListener {
	private MyProfileFragment fragment;

	ImageSelectClickListener(MyProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		// Left null for the log call if the failure happens before getActivity() returns.
		FragmentActivity activity = null;
		try {
			if (!fragment.isAdded())
				return;
			if (fragment.isDetached())
				return;
			activity = fragment.getActivity();
			BookWriterTools.pickAndCropImage(activity, fragment,
					10,
					300);
		} catch (Exception e) {
			BookWriterTools
					.logException(activity,
							"BW.FragmentMyProfile.mImageSelectListener.onClick",
							e);
		}
	}
}
