/*
 * Click handler that reads the clicked view's tag as a category and passes it to selectCategory on
 * the owner's listener. That listener is the host activity while the fragment is attached and a
 * no-op listener after detach. Clicks while the fragment is not added do nothing.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Forwards the category string in the clicked view's tag to the owner's listener.
 */
final class StoryTypeCategoryClickListener implements OnClickListener {

	private StoryTypeFragment owner;

	StoryTypeCategoryClickListener(StoryTypeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;
		try {
			if (owner.isAdded() && !owner.isDetached()) {
				activity = owner.getActivity();
				// A non-String tag throws ClassCastException, which is only logged.
				String category = (String) v.getTag();
				owner.listener.selectCategory(category);
			}
		} catch (Exception err) {
			BookWriterTools.logException(activity, "BW.FragmentStories.mCategoryListener.onClick", err);
		}
	}

}
