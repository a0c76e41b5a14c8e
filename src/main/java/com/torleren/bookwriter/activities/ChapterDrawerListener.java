/*
 * Before the navigation drawer opens, this listener asks the ChapterDetailFragment in the detail
 * container, if one is there, to remember its selection. Errors are logged and not rethrown.
 * Closing the drawer does nothing.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

final class ChapterDrawerListener extends android.support.v4.widget.DrawerLayout.SimpleDrawerListener {
	private ActivityChapterListBase activity;

	ChapterDrawerListener(ActivityChapterListBase activity){
		this.activity = activity;
	}
	
	// drawer opened
	@Override
	public void onDrawerOpened(android.view.View drawerView) {
		try {
			Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
			if(detail != null && detail instanceof ChapterDetailFragment){
				((ChapterDetailFragment)detail).rememberSelection();
			}	
		}
		catch(Exception e){
			BookWriterTools.logException(activity, "BW.ActivityChapterListBase.onDrawerOpened", e);
		}
	}

	@Override
	public void onDrawerClosed(android.view.View drawerView) {

	}
}
