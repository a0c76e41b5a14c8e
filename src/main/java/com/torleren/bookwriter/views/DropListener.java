/*
 * Single-method callback, so an anonymous class can supply it.
 */
package com.torleren.bookwriter.views;

/**
 * Told by TouchListView where a dragged item was dropped. Both are list positions, header rows
 * included.
 */
public interface DropListener {
	void drop(int from, int to);
}
