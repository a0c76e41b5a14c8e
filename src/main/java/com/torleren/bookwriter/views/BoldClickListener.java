/*
 * Forwards the click to LinedEditText.applyStyle, which picks the style from its number, 0 here.
 */
package com.torleren.bookwriter.views;

import android.view.View;

/**
 * Toggles bold on the editor's selection.
 */
final class BoldClickListener implements View.OnClickListener {
	private LinedEditText editText;

	BoldClickListener(LinedEditText editText) {
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		LinedEditText.applyStyle(editText, 0);
	}
}
