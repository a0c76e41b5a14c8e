/*
 * Repeating autosave task: each run asks the activity to save the open detail, then reposts itself
 * on the activity's handler so the cycle continues.
 */
package com.torleren.bookwriter.activities;

import com.torleren.bookwriter.tools.MyApplication;

final class ChapterListRefresher implements Runnable{

	private ActivityChapterListBase activity;
	
	ChapterListRefresher(ActivityChapterListBase activity){
		this.activity = activity;
	}

	@Override
	public final void run() {
		ActivityChapterListBase.requestSaveDetail(activity);
		
    	// Run the autosave as often as is defined
        int autotimer = MyApplication.getAutoSaveFrequency(activity) * 60 * 1000;
        // The frequency is in minutes; 5 gives 5 * 60 * 1000 = 300000 ms.
        activity.handler.postDelayed(this, autotimer);
	}
	
}
