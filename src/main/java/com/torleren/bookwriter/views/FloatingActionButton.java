/*
 * Adds nothing to ImageButton. The three constructors only pass their arguments up, and the
 * two-argument one is the one layout inflation calls.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The round add button; its look comes from the layout.
 */
public class FloatingActionButton extends ImageButton {

	public FloatingActionButton(Context context) {
		super(context);
	}
	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
