/*
 * A single callback receiving the new dimensions, width first and height second.
 */
package com.torleren.bookwriter.views;

/**
 * Given the new width and height of an MLinearLayout or MRelativeLayout.
 */
public interface OnSizeChangedListener {
	void onSizeChanged(int w, int h);
}
