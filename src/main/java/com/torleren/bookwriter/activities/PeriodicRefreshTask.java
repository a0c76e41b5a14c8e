package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.tools.MyApplication;

/**
 * Saves the chapter, then reposts itself, so the task repeats until it is removed from the
 * handler.
 */
final class PeriodicRefreshTask implements Runnable {

	private ActivityChapterDetailBase activity;
	
	PeriodicRefreshTask(ActivityChapterDetailBase activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// autosave
    	activity.saveChapter();
        // The setting is in minutes and is converted to milliseconds: 5 gives 5 * 60 * 1000 =
        // 300000. An int holds at most 35791 minutes here.
        int delay = MyApplication.getAutoSaveFrequency(activity) * 60 * 1000;
        activity.handler.postDelayed(this, delay);
	}
	
}
