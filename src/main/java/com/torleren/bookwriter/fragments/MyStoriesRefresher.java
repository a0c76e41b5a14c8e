/*
 * Resolves a user id and passes it to MyStoriesFragment.getStories. A stored id is used directly;
 * otherwise getOrCreateUser supplies one. Error results other than ReadOnly are posted to the
 * fragment's handler as an arg1 0 message, and exceptions are logged.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Background task that finds the stored user, or gets or creates one, and then loads that user's
 * stories.
 */
final class MyStoriesRefresher implements Runnable {
	private MyStoriesFragment fragment;

	MyStoriesRefresher(MyStoriesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		Activity a = null;
		try {
			// Nothing runs if the fragment is not added or is detached when the task starts.
			if (fragment.isAdded() && !fragment.isDetached()) {
				a = fragment.getActivity();
				// If no user ID is stored then try getting or creating a user
				// and use that.
				String userID = MyApplication.getUserId(a);
				if (userID == null) {
					ObjectResult result = BookWriterTools
							.getOrCreateUser(a);
					if (result.code == ErrorCode.NoError) {
						// On NoError the result value is a String array whose first element is the
						// user ID.
						userID = ((String[]) result.value)[0];
						MyStoriesFragment.getStories(fragment, userID);
					} else if (result.code == ErrorCode.ReadOnly) {
						// do nothing
					} else {
						// arg1 0 marks an error for the handler; obj holds the error code and the
						// text to show. ReadOnly sends nothing and loads no stories.
						Message msg = fragment.handler.obtainMessage();
						msg.arg1 = 0;
						// a.getString resolves the message text here, so the handler receives
						// ready text rather than a resource id.
						msg.obj = new Object[] { result.code,
								a.getString(R.string.error_creating_user) };
						fragment.handler.sendMessage(msg);
					}
				} else {
					MyStoriesFragment.getStories(fragment, userID);
				}
			}
		} catch (Exception e) {
			// a is null if the exception came before getActivity returned.
			BookWriterTools.logException(a,
					"BW.FragmentMyStories.refreshStories", e);
		}
	}
}
