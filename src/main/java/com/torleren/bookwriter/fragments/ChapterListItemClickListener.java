/*
 * Reports a tapped chapter's id to the chapter list's listener.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.model.Chapter;

final class ChapterListItemClickListener implements AdapterView.OnItemClickListener {
	
	private FragmentChapterList chapterList;
	
	ChapterListItemClickListener(FragmentChapterList chapterList) {
		this.chapterList = chapterList;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions count header views first, so with one header, position 1 maps to chapters
		// index 0.
		chapterList.listener.onItemSelected(((Chapter) chapterList.chapters.get(position - chapterList.listView.getHeaderViewsCount())).chapterId);
	}
}
