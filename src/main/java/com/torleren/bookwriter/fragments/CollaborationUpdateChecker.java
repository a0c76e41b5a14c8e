/*
 * Fetches the user's collaboration list from the server on a background thread and hands it to
 * FragmentBookList.analyseCollaborations. It needs both a stored user id and password, and does
 * nothing further if either is missing or the server returns an error code.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ListResult;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

final class CollaborationUpdateChecker implements Runnable {
	private FragmentBookList fragment;

	CollaborationUpdateChecker(FragmentBookList f) {
		this.fragment = f;
	}

	@Override
	public void run() {
		// Declared outside the try so the catch can log with it; it is still null if the failure
		// happens before it is assigned.
		FragmentActivity activity = null;
		try {
			if(!this.fragment.isAdded() || this.fragment.isDetached()) {
				return;
			}

			activity = this.fragment.getActivity();
			String userId = MyApplication.getUserId(activity);
			String password = MyApplication.getPassword(activity);
			if(userId != null && password != null) {
				ListResult result = WebInterface.collaborationsGet(activity, userId, password);
				if(result.code == ErrorCode.NoError) {
					FragmentBookList.analyseCollaborations(this.fragment, result.items);
					return;
				}
			}
		} catch(Exception e) {
			BookWriterTools.logException(activity, "BW.FragmentBookList.checkForCollaborationUpdates", e);
		}

	}
}
