/*
 * Click handler that passes the opposite of the activity's isRecording flag to toggleRecording, so
 * repeated clicks alternate between starting and stopping recording.
 */
package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterListToggleClickListener implements View.OnClickListener {
	private ActivityChapterList chapterList;

	ChapterListToggleClickListener(ActivityChapterList activityChapterList) {
		chapterList = activityChapterList;
	}

	@Override
	public final void onClick(View v) {
		chapterList.toggleRecording(!chapterList.isRecording);
	}
}
