package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.paid.R;

/**
 * Only a() acts; b() is a no-op.
 */
final class DrawerStateListener implements android.support.v4.widget.w {

	private ActivityChapterDetailBase activity;
	
	DrawerStateListener(ActivityChapterDetailBase activity) {
		this.activity = activity;
	}
	
	@Override
	public final void a() {
        ChapterDetailFragment cdf = (ChapterDetailFragment)activity.d().a(R.id.chapter_detail_container);
        // The lookup returns null when no ChapterDetailFragment is in the container.
        if (cdf != null)
            cdf.rememberSelection();
	}
	
	@Override
	public final void b() {}

}
