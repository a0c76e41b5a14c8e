/*
 * Click handler bound to one chapter list activity; a click on its view deletes that activity's
 * recording through deleteRecording.
 */
package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterListActionClickListener implements View.OnClickListener {
	private ActivityChapterList chapterList;

	ChapterListActionClickListener(ActivityChapterList activityChapterList) {
		chapterList = activityChapterList;
	}

	@Override
	public final void onClick(View v) {
		chapterList.deleteRecording();
	}
}
