/*
 * One no-argument callback; listeners must read the new visible region themselves.
 */
package com.torleren.bookwriter.views;

/**
 * Told by LinedEditText when it scrolls or is resized, so its visible region has changed.
 */
public interface OnScrollChangedListener {
	void onScrollChanged();
}
