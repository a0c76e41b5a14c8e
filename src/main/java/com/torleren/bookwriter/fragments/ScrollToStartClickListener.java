/*
 * On click, places the chapter editor's cursor at offset 0, before the first character of its
 * text.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class ScrollToStartClickListener
	implements View.OnClickListener {
	
	private ChapterDetailFragment detailFragment;
	
	ScrollToStartClickListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	@Override
	public final void onClick(View v) {
		detailFragment.editor.setSelection(0);
	}
	
}
