package com.torleren.bookwriter.activities;

import android.support.v4.view.co;

/**
 * Pager callback that forwards page changes to the activity.
 */
final class BookPagerChangeListener implements co {

	private ActivityBookListBase activity;
	
	BookPagerChangeListener(ActivityBookListBase activity) {
		this.activity = activity;
	}
	
	/**
	 * Only this callback acts, and it drops position. The other two are no-ops.
	 */
	@Override
	public final void a(int position) {
		activity.onPageChanged();
	}
	
	@Override
	public final void a(int position, float positionOffset) {}
	
	@Override
	public final void b(int state) {}

}
