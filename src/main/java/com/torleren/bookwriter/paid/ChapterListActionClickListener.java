package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterListActionClickListener implements View.OnClickListener {
	private ActivityChapterList chapterList;

	ChapterListActionClickListener(ActivityChapterList activityChapterList) {
		chapterList = activityChapterList;
	}

	@Override
	public final void onClick(View v) {
		// Each click pauses playback, or resumes it when paused.
		chapterList.pausePlaying();
	}
}
