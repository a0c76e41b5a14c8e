package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterDetailActionClickListener implements View.OnClickListener {
	private ActivityChapterDetail detail;
	
	ChapterDetailActionClickListener(ActivityChapterDetail activitChapterDetail) {
		detail = activitChapterDetail;
	}

	@Override
	public final void onClick(View v) {
		// Each click pauses playback, or resumes it when paused.
		ActivityChapterDetail.onPausePlaying(detail);
	}

}
