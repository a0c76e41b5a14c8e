/*
 * Handles the confirm button of the missing-collaborations dialog by starting the background
 * import of the listed collaborations for the fragment held by the prompt.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ImportCollaborationsClickListener implements DialogInterface.OnClickListener {
	private MissingCollaborationsPrompt prompt;
	private final Activity activity;
	private final ArrayList books;

	ImportCollaborationsClickListener(MissingCollaborationsPrompt p, Activity _activity, ArrayList _books) {
		this.prompt = p;
		this.activity = _activity;
		this.books = _books;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FragmentBookList.importMissingCollaborations(this.prompt.fragment, this.activity, this.books);
	}
}
