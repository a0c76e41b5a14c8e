/*
 * Click handler bound to one chapter detail activity; a click on its view deletes that activity's
 * recording.
 */
package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterDetailActionClickListener implements View.OnClickListener {
	private ActivityChapterDetail detail;
	
	ChapterDetailActionClickListener(ActivityChapterDetail activitChapterDetail) {
		detail = activitChapterDetail;
	}

	@Override
	public final void onClick(View v) {
		detail.deleteRecording();
	}

}
