package com.torleren.bookwriter.paid;

/**
 * version is the clicked row's Chapter.version, not its list position.
 */
public interface ChapterSelectionCallbacks {
	/**
	 * Callback for when an item has been selected.
	 */
	public void onChapterSelected(int version);
}
