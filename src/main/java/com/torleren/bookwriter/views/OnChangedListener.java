/*
 * A single no-argument callback, so implementers learn nothing about what changed.
 */
package com.torleren.bookwriter.views;

/**
 * Told by LinedEditText whenever its text or styling changes.
 */
public interface OnChangedListener {
	void onChanged();
}
