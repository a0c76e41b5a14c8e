/*
 * Runs on the UI thread to ask whether the missing collaborations should be imported. The
 * "[MISSING]" placeholder in the detail text is replaced by the number of items, and confirming
 * starts the import through ImportCollaborationsClickListener.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;

import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

final class MissingCollaborationsPrompt implements Runnable {
	FragmentBookList fragment;
	private final Activity activity;
	private final ArrayList books;

	MissingCollaborationsPrompt(FragmentBookList f, Activity _activity, ArrayList _books) {
		this.fragment = f;
		this.activity = _activity;
		this.books = _books;
	}

	@Override
	public void run() {
		String bnl = this.activity.getString(R.string.import_collaboration_details);
		bnl = bnl.replace("[MISSING]", String.valueOf(this.books.size()));
		BookWriterTools.showYesNoDialog(this.activity, this.activity.getString(R.string.import_collaborations), bnl, true, new ImportCollaborationsClickListener(this, this.activity, this.books), null);
	}
}
