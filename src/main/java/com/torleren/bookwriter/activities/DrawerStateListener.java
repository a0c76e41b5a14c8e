/*
 * When the drawer opens, asks the chapter detail fragment in chapter_detail_container to remember
 * its current selection.
 */
package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.paid.R;

/**
 * Only onDrawerOpened acts; onDrawerClosed is a no-op.
 */
final class DrawerStateListener extends android.support.v4.widget.DrawerLayout.SimpleDrawerListener {

	private ActivityChapterDetailBase activity;
	
	DrawerStateListener(ActivityChapterDetailBase activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onDrawerOpened(android.view.View drawerView) {
        ChapterDetailFragment cdf = (ChapterDetailFragment)activity.getSupportFragmentManager().findFragmentById(R.id.chapter_detail_container);
        // When no fragment is attached to the container, opening the drawer has no effect.
        if (cdf != null)
            cdf.rememberSelection();
	}
	
	@Override
	public final void onDrawerClosed(android.view.View drawerView) {}

}
