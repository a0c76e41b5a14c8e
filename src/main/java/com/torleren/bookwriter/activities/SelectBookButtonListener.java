/*
 * A click passes the activity's current hasNewMessages flag back to onMessagesStateChanged,
 * re-applying the present new-messages state.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

final class SelectBookButtonListener implements View.OnClickListener {

	private ActivityBookListBase activity;
	
	SelectBookButtonListener(final ActivityBookListBase activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {
		activity.onMessagesStateChanged(activity.hasNewMessages);
	}

}
