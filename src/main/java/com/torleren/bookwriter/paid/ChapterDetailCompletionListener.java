/*
 * Media player completion handler that saves the chapter in its chapter detail activity when
 * playback ends; the player argument is unused.
 */
package com.torleren.bookwriter.paid;

import android.media.MediaPlayer;

final class ChapterDetailCompletionListener implements MediaPlayer.OnCompletionListener{

	private ActivityChapterDetail detail;

	ChapterDetailCompletionListener(ActivityChapterDetail activityChapterDetail) {
		detail = activityChapterDetail;
	}

	@Override
	public final void onCompletion(MediaPlayer arg0) {
		detail.saveChapter();
	}
}
