/*
 * Click handler that passes the opposite of the activity's playing flag to the static onPlay, so
 * repeated clicks alternate between starting and stopping playback.
 */
package com.torleren.bookwriter.paid;

import android.view.View;

final class ChapterDetailSecondToggleClickListener implements View.OnClickListener {
	private ActivityChapterDetail detail;

	ChapterDetailSecondToggleClickListener(ActivityChapterDetail activityChapterDetail) {
		detail = activityChapterDetail;
	}

	@Override
	public final void onClick(View v) {
		ActivityChapterDetail.onPlay(detail, !detail.playing);
	}

}
