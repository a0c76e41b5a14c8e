/*
 * A click only calls addNewName on the chapter detail activity; no chapter is saved here.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

final class SaveButtonListener implements View.OnClickListener {
	
	private ActivityChapterDetailBase activity;
	
	SaveButtonListener(ActivityChapterDetailBase activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.addNewName();
	}

}
