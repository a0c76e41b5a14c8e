/*
 * Connects the views package scroll callback to ChapterDetailFragment through a reference fixed at
 * construction, and keeps no state of its own.
 */
package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.views.OnScrollChangedListener;

/**
 * Forwards each scroll notification to the detail fragment's showScrollButtons.
 */
final class DetailUpdateListener implements
		OnScrollChangedListener {
	
	private ChapterDetailFragment detailFragment;
	
	DetailUpdateListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	@Override
	public final void onScrollChanged() {
		detailFragment.showScrollButtons();
	}
	
}
