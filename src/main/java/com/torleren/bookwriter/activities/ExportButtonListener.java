/*
 * A click hides the activity's messageButton with NestedScrollHelper's hide animation; the
 * listener starts no export itself.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

import com.torleren.bookwriter.tools.NestedScrollHelper;

final class ExportButtonListener implements View.OnClickListener {
	
	private ActivityBookListBase activity;
	
	ExportButtonListener(final ActivityBookListBase activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {
		NestedScrollHelper.animateHide(activity.messageButton);
	}

}
