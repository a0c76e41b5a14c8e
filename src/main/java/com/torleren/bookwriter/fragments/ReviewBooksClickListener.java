/*
 * On click, calls setupViews on the hosting activity, but only when the profile fragment is added,
 * not detached, and hosted by an ActivityMyProfileBase. Any other host is ignored without notice,
 * and exceptions are logged rather than thrown.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityMyProfileBase;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ReviewBooksClickListener implements View.OnClickListener {
	private MyProfileFragment fragment;

	ReviewBooksClickListener(MyProfileFragment fragment) {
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
			if (activity instanceof ActivityMyProfileBase) {
				((ActivityMyProfileBase)activity).setupViews();
			}
		} catch (Exception e) {
			BookWriterTools
					.logException(activity,
							"BW.FragmentMyProfile.mImageSelectListener.onClick",
							e);
		}
	}

}
