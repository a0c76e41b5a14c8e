/*
 * A RelativeLayout that passes its new width and height to an optional listener each time its size
 * changes, after the base class has handled the change.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MRelativeLayout extends RelativeLayout {
	private OnSizeChangedListener sizeChangedListener;
		
	public MRelativeLayout(Context context) {
		super(context);
	}
	public MRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
		this.sizeChangedListener = sizeChangedListener;

	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first; only the new size reaches the listener.
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(w,h);
		}
	}
}
