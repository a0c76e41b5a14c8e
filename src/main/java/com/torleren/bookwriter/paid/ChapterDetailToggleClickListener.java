/*
 * Click handler that passes the opposite of the activity's recording flag to the static onRecord,
 * so repeated clicks alternate between starting and stopping recording.
 */
package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterDetailToggleClickListener implements View.OnClickListener {
	private ActivityChapterDetail detail;
	
	ChapterDetailToggleClickListener(ActivityChapterDetail activityChapterDetail) {
		detail = activityChapterDetail;
	}

	@Override
	public final void onClick(View v) {
		ActivityChapterDetail.onRecord(detail, !detail.recording);
	}

}
