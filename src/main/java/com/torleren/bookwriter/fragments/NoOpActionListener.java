/*
 * Implements every ActionListener callback with an empty body, so selections, removals and cancels
 * are ignored.
 */
package com.torleren.bookwriter.fragments;

final class NoOpActionListener implements ActionListener {

	@Override
	public final void onItemSelected(int chapterId) {
	}

	@Override
	public final void onCancel() {
	}

	@Override
	public final void onItemRemoved(int chapterId) {
	}
	
}
