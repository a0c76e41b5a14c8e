/*
 * Runs on its own thread to nominate selectedStory's id, using the stored user id and password. On
 * success it posts NominateSuccessRunnable to the UI thread. On failure it clears nominating and
 * sends the fragment's handler an arg1 0 message with the error code and error text.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.MyApplication;

final class NominateBookTask implements Runnable {
	final NominateBOTWFragment nominateFragment;
	
	NominateBookTask(NominateBOTWFragment fragment) {
		this.nominateFragment = fragment;
	}

	@Override
	public final void run() {
		if(this.nominateFragment.isAdded() && !this.nominateFragment.isDetached()) {
			Activity activity = this.nominateFragment.getActivity();
			// Raised inside run, so it takes effect only once this thread has started.
			this.nominateFragment.nominating = true;
	
			ObjectResult result = WebInterface.storyNominateBookOfTheWeek(activity, MyApplication.getUserId(activity), MyApplication.getPassword(activity), this.nominateFragment.selectedStory.storyId);
			if(result.code == ErrorCode.NoError) {
				activity.runOnUiThread(new NominateSuccessRunnable(this));
			}			
			else {
				// Cleared only here, so the user can try again after a failure.
				this.nominateFragment.nominating = false;
				Message msg = this.nominateFragment.handler.obtainMessage();
				msg.arg1 = 0;
				msg.obj = new Object[] { result.code, activity.getString(R.string.error_nominating_book_of_the_week) };
				this.nominateFragment.handler.sendMessage(msg);
			}
		}
	}
}
