/*
 * Click handler that passes the opposite of the activity's isPlaying flag to togglePlaying, so
 * repeated clicks alternate between starting and stopping playback.
 */
package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterListSecondToggleClickListener implements View.OnClickListener {
	private ActivityChapterList chapterList;

	ChapterListSecondToggleClickListener(ActivityChapterList activityChapterList) {
		chapterList = activityChapterList;
	}

	@Override
	public final void onClick(View v) {
		chapterList.togglePlaying(!chapterList.isPlaying);
	}
}
