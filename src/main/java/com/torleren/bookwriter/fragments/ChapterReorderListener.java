/*
 * Persists a drag-and-drop reorder of the chapter list and then reloads it.
 */
package com.torleren.bookwriter.fragments;

import android.widget.ListAdapter;

import com.torleren.bookwriter.adapters.ChapterAdapter;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.views.DropListener;

final class ChapterReorderListener implements DropListener {
	
	private FragmentChapterList chapterList;
	
	ChapterReorderListener(FragmentChapterList chapterList) {
		this.chapterList = chapterList;
	}

	@Override
	public final void drop(int from, int to) {
		// Nothing is saved when the list view is gone.
		if(chapterList.listView != null) {
			ListAdapter adapterInterface = chapterList.listView.getAdapter();
	        ChapterAdapter adapter = (ChapterAdapter)adapterInterface;
	        Chapter chapter = (Chapter)adapter.getItem(from);
	        // The drop target is zero-based but chapter numbers start at 1, so dropping on
	        // position 2 stores chapter number 3.
	        BookDatabaseHelper.getInstance(chapterList.getActivity()).setChapterNumber(chapter, to + 1);
	        chapterList.refreshChapters();
		}
	}
	
}
