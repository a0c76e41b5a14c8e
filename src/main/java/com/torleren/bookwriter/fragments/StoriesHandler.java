/*
 * Carries out MyStoriesFragment's background results on the handler's thread, choosing the action
 * by message.arg1. Value 0 shows an error toast from an Object[] of ErrorCode and text, then
 * redraws the list. Value 1 redraws the list and hides the progress bar. Value 2 shows a
 * book-imported toast, and value 3 shows a message box from a two-element String[]. Messages that
 * arrive after the fragment is removed are dropped.
 */
package com.torleren.bookwriter.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.model2.ErrorCode;

final class StoriesHandler extends Handler {
	private MyStoriesFragment owner;
	
	StoriesHandler(MyStoriesFragment owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message message) {
		FragmentActivity activity = null;
		try {
			if (!owner.isAdded())
				return;
			if (owner.isDetached())
				return;
			activity = owner.getActivity();

			switch (message.arg1) {
			case 0:
				if (activity != null) {
					Object[] data = (Object[])message.obj;
					ErrorCode result = (ErrorCode)data[0];
					BookWriterTools.showErrorToast(activity, (String)data[1], result);
					owner.displayStories();
					owner.hideProgress();
				}
				break;
			case 1:
				owner.displayStories();
				owner.hideProgress();
				break;
			case 2:
				Toast.makeText(activity, owner.getString(R.string.book_imported),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				String[] s = (String[]) message.obj;
				if (s.length == 2)
					BookWriterTools.showMessageBox(activity, s[0], s[1]);
				break;
			}
		} catch (Exception e) {
			// The log text includes arg1, arg2 and obj, so a bad cast or payload can be traced to
			// the message that caused it.
			StringBuilder sb = new StringBuilder();
			sb.append("FragmentMyStories.messageHandler.handleMessage");
			sb.append("\n");
			sb.append("arg1 = ").append(String.valueOf(message.arg1));
			sb.append("\n");
			sb.append("arg2 = ").append(String.valueOf(message.arg2));
			sb.append("\n");
			sb.append("Obj = ").append(
					(message.obj == null) ? "NULL" : message.obj.toString());
			BookWriterTools.logException(activity, sb.toString(), e);
		}
	}

}
