/*
 * Forwards the click to LinedEditText.applyStyle with code 3, as BoldClickListener passes 0 for
 * bold.
 */
package com.torleren.bookwriter.views;

import android.view.View;

/**
 * Toggles centring of the paragraph around the editor's selection.
 */
final class CentreClickListener implements View.OnClickListener {
	private LinedEditText editText;

	CentreClickListener(LinedEditText editText) {
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		LinedEditText.applyStyle(editText, 3);
	}
}
