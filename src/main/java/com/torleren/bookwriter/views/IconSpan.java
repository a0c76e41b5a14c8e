/*
 * Adds no behaviour to ImageSpan; the constructor passes the context and drawable resource id
 * straight through.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.text.style.ImageSpan;

/**
 * Draws a drawable resource in place of the characters it covers.
 */
public class IconSpan extends ImageSpan {

	public IconSpan(Context context, int drawableId) {
		super(context, drawableId);
	}
}
