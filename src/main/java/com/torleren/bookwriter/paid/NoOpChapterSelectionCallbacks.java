package com.torleren.bookwriter.paid;

/**
 * A dummy implementation of the {@link ChapterSelectionCallbacks} interface that does
 * nothing. Used when the chapter history list fragment is not attached to an activity.
 */
final class NoOpChapterSelectionCallbacks implements
		ChapterSelectionCallbacks {
	
	/**
	 * Deliberately empty: selections while detached have no effect.
	 */
	@Override
	public final void onChapterSelected(int version) {
	}
}
