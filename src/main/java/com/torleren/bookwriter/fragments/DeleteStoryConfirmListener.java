/*
 * Connects a confirmation dialog to MyStoriesFragment.deleteStory, holding the fragment and the
 * Story that was chosen when the dialog was built.
 */
package com.torleren.bookwriter.fragments;

import android.content.DialogInterface;

import com.torleren.bookwriter.model.Story;

// Starts deleting the story when the dialog is confirmed.
final class DeleteStoryConfirmListener implements DialogInterface.OnClickListener {

	private MyStoriesFragment fragment;
	/**
	 * Set once at construction, so the same Story is passed on every click.
	 */
	private final Story name;

	DeleteStoryConfirmListener(MyStoriesFragment frag, Story story) {
		fragment = frag;
		name = story;
	}

	@Override
	public final void onClick(DialogInterface d2, int which) {
		// Runs for whichever button was pressed, because which is not checked.
		MyStoriesFragment.deleteStory(fragment, name);
	}
}
