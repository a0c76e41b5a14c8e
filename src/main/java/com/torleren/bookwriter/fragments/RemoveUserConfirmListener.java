/*
 * Dialog callback that starts a RemoveUserTask thread for the chosen user when the removal
 * confirmation is answered. Its fragment field is package-private so that the task can reach the
 * fragment's book and handler.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import com.torleren.bookwriter.model.User;

final class RemoveUserConfirmListener implements android.content.DialogInterface.OnClickListener {
	CollaborateFragment fragment;

	private final Activity activity;
	private final User user;

	RemoveUserConfirmListener(CollaborateFragment fragment, Activity activity, User user) {
		this.fragment = fragment;
		this.activity = activity;
		this.user = user;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is not checked, so any dialog button that is wired to this listener starts the
		// removal.
		Thread mThread = new Thread(new RemoveUserTask(this,activity, user));
		mThread.setName("Removing User from Collaboration");
        mThread.start();
	}
}
