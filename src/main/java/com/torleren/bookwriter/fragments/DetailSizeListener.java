package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.views.OnSizeChangedListener;

/**
 * Passes both size values, unchanged, to the detail fragment's buildNameButtons.
 */
final class DetailSizeListener implements
		OnSizeChangedListener {
	
	private ChapterDetailFragment detailFragment;
	
	DetailSizeListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	@Override
	public final void onSizeChanged(int h, int v) {
		detailFragment.buildNameButtons(h, v);
	}

}
