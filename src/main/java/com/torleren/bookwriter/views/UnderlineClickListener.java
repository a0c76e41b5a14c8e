/*
 * Holds one LinedEditText and, on any click, passes it with style code 2 to the static
 * LinedEditText.applyStyle.
 */
package com.torleren.bookwriter.views;

import android.view.View;

/**
 * Toggles underline on the editor's selection.
 */
final class UnderlineClickListener implements View.OnClickListener {
	private LinedEditText editText;

	UnderlineClickListener(LinedEditText editText) {
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		LinedEditText.applyStyle(editText, 2);
	}
}
