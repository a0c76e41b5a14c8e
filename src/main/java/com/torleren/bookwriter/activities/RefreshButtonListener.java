/*
 * A click only calls onBooksChanged on the book list activity; the button has no logic of its own.
 */
package com.torleren.bookwriter.activities;

import android.view.View;

final class RefreshButtonListener implements View.OnClickListener {

	private ActivityBookListBase activity;
	
	RefreshButtonListener(final ActivityBookListBase activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {
		activity.onBooksChanged();
	}

}
