/*
 * Opens name choices when the user lifts a finger on a TextSpan in the text view.
 */
package com.torleren.bookwriter.fragments;

import android.text.Layout;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torleren.bookwriter.tools.TextSpan;

final class SpanTouchListener implements View.OnTouchListener {
	
	private ChapterDetailFragment detailFragment;
	
	SpanTouchListener(ChapterDetailFragment detailFragment) {
		this.detailFragment = detailFragment;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent e) {
		int action = e.getAction();
		TextView widget = (TextView) view;
		Spannable buffer = (Spannable) widget.getText();
		
		// Touch coordinates are made relative to the text by removing padding and adding scroll,
		// then mapped to a line and a character offset; DOWN runs the same lookup, but only UP
		// acts on it.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) e.getX();
			int y = (int) e.getY();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			TextSpan[] link = buffer.getSpans(off, off, TextSpan.class);

			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					detailFragment.showNameChoices(link[0]);
				}
			}
			
		}
		// Returning false leaves the touch to the view's own handling, such as moving the cursor.
		return false;
	}
}
