/*
 * A LinearLayout that passes its new width and height to an optional listener each time its size
 * changes, after the base class has handled the change.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MLinearLayout extends LinearLayout {
	private OnSizeChangedListener sizeChangedListener;

	public MLinearLayout(Context context) {
		super(context);
	}
	public MLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
		this.sizeChangedListener = sizeChangedListener;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first; the old size is not passed on.
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(w,h);
		}
	}
}
