/*
 * Forwards ViewPager page changes to the book list activity. Each page selection invalidates the
 * options menu so it is rebuilt for the new page, and scroll events are ignored.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.view.ViewPager;

final class BookPagerChangeListener implements ViewPager.OnPageChangeListener {

	private ActivityBookListBase activity;
	
	BookPagerChangeListener(ActivityBookListBase activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onPageSelected(int position) {
		activity.supportInvalidateOptionsMenu();
	}
	
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	
	@Override
	public final void onPageScrollStateChanged(int state) {}

}
