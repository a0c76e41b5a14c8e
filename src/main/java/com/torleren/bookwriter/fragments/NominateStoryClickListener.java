/*
 * Keeps three things in step on each row tap: the fragment's selectedStory field, the adapter's
 * selection, and the nominate button's enabled state.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.adapters.StoryAdapter;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Handles a row click. The tagged Story becomes the selection, the adapter highlights it, and the
 * nominate button is enabled.
 */
final class NominateStoryClickListener implements View.OnClickListener {
	private NominateBOTWFragment nominateFragment;
	
	NominateStoryClickListener(NominateBOTWFragment fragment) {
		nominateFragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		FragmentActivity activity = null;

		try {
			if(nominateFragment.isAdded() && !nominateFragment.isDetached()) {
				activity = nominateFragment.getActivity();
				// The view tag must be a Story. Anything else throws a ClassCastException, which
				// is logged.
				nominateFragment.selectedStory = (Story)v.getTag();
				((StoryAdapter)nominateFragment.storyList.getAdapter()).setSelectedStory(nominateFragment.selectedStory);
				// The button is enabled only after a selection has been stored and highlighted,
				// and nothing here disables it again.
				nominateFragment.nominateButton.setEnabled(true);
			}
		}
		catch(Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentNominateBOTW.mOnStoryClickListener.onClick", ex);
		}
	}
}
