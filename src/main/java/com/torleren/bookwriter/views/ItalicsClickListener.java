/*
 * Holds one LinedEditText and, on any click, passes it with style code 1 to the static
 * LinedEditText.applyStyle.
 */
package com.torleren.bookwriter.views;

import android.view.View;

/**
 * Toggles italics on the editor's selection.
 */
final class ItalicsClickListener implements View.OnClickListener {
	private LinedEditText editText;

	ItalicsClickListener(LinedEditText editText) {
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		LinedEditText.applyStyle(editText, 1);
	}
}
