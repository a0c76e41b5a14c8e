/*
 * Reads the stored user id and, when none is stored, asks getOrCreateUser for one, whose value is
 * a String array with the new id first. The id then goes to StoryTypeFragment.getStories. Results
 * reach the UI only through owner.messageHandler, and exceptions are logged rather than rethrown,
 * so run never fails its caller.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.os.Message;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;

/**
 * Background job that makes sure a user id exists, then loads that user's stories.
 */
final class StoryTypeRefreshTask implements Runnable {

	private StoryTypeFragment owner;

	StoryTypeRefreshTask(StoryTypeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		Activity activity = null;
		try {
			// Nothing runs once the fragment is no longer attached, since getActivity would then
			// return null and the later calls need an Activity.
			if (owner.isAdded() && !owner.isDetached()) {
				activity = owner.getActivity();
				String userId = MyApplication.getUserId(activity);
				if (userId == null) {
					ObjectResult user = BookWriterTools.getOrCreateUser(activity);
					if (user.code == ErrorCode.NoError) {
						StoryTypeFragment.getStories(owner, ((String[]) user.value)[0]);
					} else if (user.code != ErrorCode.ReadOnly) {
						// A ReadOnly result ends here with no message. Any other failure posts
						// arg1 0 with {code, text}, the layout the handler's case 0 expects.
						Message msg = owner.messageHandler.obtainMessage();
						msg.arg1 = 0;
						Object[] errInfo = new Object[]{user.code, activity.getString(R.string.error_creating_user)};
						msg.obj = errInfo;
						owner.messageHandler.sendMessage(msg);
					}
				} else {
					StoryTypeFragment.getStories(owner, userId);
				}
			}
		} catch (Exception err) {
			// activity is still null if the failure came before it was assigned.
			BookWriterTools.logException(activity, "BW.FragmentStories.refreshStories", err);
		}
	}

}
