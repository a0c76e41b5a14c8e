/*
 * Runs on the UI thread to ask whether collaborations with newer server versions should be synced.
 * The "[NEW]" placeholder is replaced by the number of UpdateItem pairs, and the list is passed on
 * to RetryUpdateClickListener. A failure to show the dialog is only logged.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

final class SyncCollaborationsPrompt implements Runnable {
	FragmentBookList fragment;
	private final Activity activity;
	/**
	 * Holds the UpdateItem pairs built by analyseCollaborations, despite its name.
	 */
	private final ArrayList books;

	SyncCollaborationsPrompt(FragmentBookList f, Activity _activity, ArrayList collaborations) {
		this.fragment = f;
		this.activity = _activity;
		this.books = collaborations;
	}

	@Override
	public void run() {
		try {
			BookWriterTools.showYesNoDialog(this.activity, this.activity.getString(R.string.sync_collaborations), this.activity.getString(R.string.sync_collaborations_detail).replace("[NEW]", String.valueOf(this.books.size())), true, new RetryUpdateClickListener(this, this.activity, this.books), null);
		} catch(Exception e) {
			BookWriterTools.logException(this.activity, "BW.FragmentBookList.questionUpdateCollaborations", e);
		}

	}
}
