/*
 * Callback contract for selecting, removing or cancelling a chapter by id.
 */
package com.torleren.bookwriter.fragments;

public interface ActionListener {
	void onItemSelected(int chapterId);
	void onItemRemoved(int chapterId);
	void onCancel();
}
