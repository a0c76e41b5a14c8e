/*
 * On click, places the chapter editor's cursor after its last character, using the current text
 * length as the offset.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class ScrollToEndClickListener
	implements View.OnClickListener {
	
	private ChapterDetailFragment detailFragment;
	
	ScrollToEndClickListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}

	@Override
	public final void onClick(View v) {
		detailFragment.editor.setSelection(detailFragment.editor.getText().toString().length());
	}
	
}
