package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.views.OnScrollChangedListener;

/**
 * Forwards each scroll notification to the detail fragment's onDetailUpdated.
 */
final class DetailUpdateListener implements
		OnScrollChangedListener {
	
	private ChapterDetailFragment detailFragment;
	
	DetailUpdateListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	@Override
	public final void update() {
		detailFragment.onDetailUpdated();
	}
	
}
