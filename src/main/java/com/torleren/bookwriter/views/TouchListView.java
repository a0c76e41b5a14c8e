/*
 * Implements drag-to-reorder inside a ListView with three pieces of state: the dragged adapter
 * position, its row view and the Y where the touch went down. onInterceptTouchEvent sets them when
 * a press lands on a visible handle. onTouchEvent then moves only that row, by translation, while
 * the adapter is left untouched. endDrag clears the state on release or cancel before the
 * DropListener hears of the move. A drag cannot start without a DropListener, so the listener
 * called on release is never null.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torleren.bookwriter.paid.R;

/**
 * A ListView whose rows can be dragged to a new place by their R.id.icon handle, which the rows
 * show while reordering. On release the DropListener gets the old and new positions, header rows
 * included; a drop on the row it came from is no move.
 */
public class TouchListView extends ListView {
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;
	private View dragView;
	private float downY;

	public TouchListView(Context context) {
		super(context);
	}
	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}
	/**
	 * A touch going down on a shown handle starts a drag; the list then takes the gesture from its
	 * rows and parents.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && dropListener != null) {
			// pointToPosition gives an adapter position, but getChildAt needs an index among the
			// attached rows, hence the subtraction: with position 12 and first visible 10, the row
			// is child 2.
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			View handle = row == null ? null : row.findViewById(R.id.icon);
			if (handle != null && handle.isShown()) {
				// The handle's bounds are mapped from its own coordinates into the list's, which
				// is the frame the touch is reported in. A press elsewhere on the same row
				// therefore falls through to normal list handling.
				Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
				offsetDescendantRectToMyCoords(handle, r);
				if (r.contains((int) ev.getX(), (int) ev.getY())) {
					dragFrom = position;
					dragView = row;
					downY = ev.getY();
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The row follows the finger.
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
			// The drop lands on the last row starting above the finger: above all rows that is the
			// first visible one, below them the last.
			int to = getFirstVisiblePosition();
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i).getTop() <= ev.getY()) {
					to = getFirstVisiblePosition() + i;
				}
			}
			// dragFrom is copied first because endDrag resets it to INVALID_POSITION.
			int from = dragFrom;
			endDrag();
			if (to != from) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		default:
			break;
		}
		return true;
	}
	private void endDrag() {
		dragView.setTranslationY(0);
		dragView = null;
		dragFrom = INVALID_POSITION;
	}
}
