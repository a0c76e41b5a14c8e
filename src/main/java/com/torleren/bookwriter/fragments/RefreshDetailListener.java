/*
 * Turns each OnChangedListener notification into a call to refreshText on the chapter detail
 * fragment, so its shown text is rebuilt.
 */
package com.torleren.bookwriter.fragments;

import com.torleren.bookwriter.views.OnChangedListener;

final class RefreshDetailListener implements
		OnChangedListener {
	
	private ChapterDetailFragment detailFragment;
	
	RefreshDetailListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	@Override
	public final void onChanged() {
		detailFragment.refreshText();
	}

}
