/*
 * Runs on the UI thread after a successful nomination: it shows a long toast and finishes the host
 * activity, or does nothing if the fragment has already left that activity.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;

final class NominateSuccessRunnable implements Runnable {
	private NominateBookTask nominateTask;

	NominateSuccessRunnable(NominateBookTask task) {
		this.nominateTask = task;
	}

	@Override
	public final void run() {
		if(this.nominateTask.nominateFragment.isAdded() && !this.nominateTask.nominateFragment.isDetached()) {
			Activity activity = this.nominateTask.nominateFragment.getActivity();
			// Let user know and dismiss this screen
			Toast.makeText(activity, activity.getString(R.string.nomination_added), Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
