/*
 * Media player completion handler that calls returnToTopLevel on its chapter list activity when
 * playback finishes; the player argument is unused.
 */
package com.torleren.bookwriter.paid;

import android.media.MediaPlayer;

final class ChapterListCompletionListener implements MediaPlayer.OnCompletionListener {
	private ActivityChapterList chapterList;

	ChapterListCompletionListener(ActivityChapterList activityChapterList) {
		chapterList = activityChapterList;
	}

	@Override
	public final void onCompletion(MediaPlayer arg0) {
		chapterList.returnToTopLevel();
	}
	
}
