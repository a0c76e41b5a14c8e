/*
 * Sets the detail fragment's changed flag after any edit to a field it watches, marking unsaved
 * edits. The other two TextWatcher callbacks do nothing.
 */
package com.torleren.bookwriter.fragments;

import android.text.Editable;
import android.text.TextWatcher;

final class NameTextWatcher implements TextWatcher {
	private NameDetailFragment fragment;

	NameTextWatcher(NameDetailFragment frag) {
		fragment = frag;
	}

	public void onTextChanged(CharSequence s, int start,
			int before, int count) {
	}

	public void beforeTextChanged(CharSequence s,
			int start, int count, int after) {
	}

	public void afterTextChanged(Editable e) {
		fragment.changed = true;
	}
}
