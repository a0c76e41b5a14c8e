package com.torleren.bookwriter.tools;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewParentCompat;
import android.view.View;
import android.view.ViewParent;

/**
 * Helper that dispatches nested scrolling events from a view to its nested scroll parent.
 */
public final class NestedScrollHelper {

	/**
	 * The view.
	 */
	private final View view;

	/**
	 * Whether or not this view has nested scrolling enabled.
	 */
	private boolean nestedScrollingEnabled;
	
	/**
	 * The parent that accepted the current nested scroll. This reference is set in
	 * {@link #startNestedScroll(int)} and reset in {@link #stopNestedScroll()}.
	 */
	private ViewParent nestedScrollParent;

	/**
	 * Buffer used when no consumed array is passed to dispatchNestedPreScroll.
	 */
	private int[] consumedBuffer;

	/**
	 * Create a new instance.
	 * 
	 * @param view The view for which to support nested scrolling.
	 */
	public NestedScrollHelper(View view) {
		// One helper serves one view, which acts as the nested scrolling child.
		this.view = view;
	}

	/**
	 * Slides the view up while fading it out, then hides it.
	 */
	public static void animateHide(final View view) {
		// Moves up by the view's own height, so a view with height 0 only fades. The listener sets
		// GONE at the end.
		view.animate().translationY(-view.getHeight()).alpha(0).setDuration(300)
				.setListener(new HideOnAnimationEndListener(view));
	}
	
	/**
	 * Enables or disables nested scrolling.
	 */
	public final void setNestedScrollingEnabled(boolean enable) {
		// If nested scrolling was enabled, stop any nested scroll of the view first.
		if (nestedScrollingEnabled) {
			// A running nested scroll is stopped before the flag changes, so the accepted parent
			// still gets its stop call.
			ViewCompat.stopNestedScroll(view);
		}
		nestedScrollingEnabled = enable;
	}

	/**
	 * Returns whether nested scrolling is enabled.
	 */
	public final boolean isNestedScrollingEnabled() {
		return nestedScrollingEnabled;
	}

	/**
	 * Returns whether a parent has accepted the current nested scroll.
	 */
	public final boolean hasNestedScrollParent() {
		return nestedScrollParent != null;
	}

	/**
	 * Searches the view's ancestors for a parent that accepts a nested scroll along the given axes.
	 */
	public final boolean startNestedScroll(int axes) {
		boolean result = false;
		// Only one parent is held at a time. A repeat call returns true without searching again.
		if (hasNestedScrollParent()) {
			// Already in progress
			result = true;
		} else if (nestedScrollingEnabled) {
			ViewParent p = view.getParent();
			View child = view;
			// Walks up the ancestors, and the first one that accepts wins. child is the direct
			// child of p on the path to view; non-View parents do not replace it. If none accepts,
			// the result is false and no parent is held.
			while (p != null) {
				if (ViewParentCompat.onStartNestedScroll(p, child, view, axes)) {
					nestedScrollParent = p;
					ViewParentCompat.onNestedScrollAccepted(p, child, view, axes);
					result = true;
					break;
				}
				if (p instanceof View) {
					child = (View) p;
				}
				p = p.getParent();
			}
		}
		return result;
	}

	/**
	 * Tells the nested scroll parent that the nested scroll has stopped.
	 */
	public final void stopNestedScroll() {
		if (nestedScrollParent != null) {
			ViewParentCompat.onStopNestedScroll(nestedScrollParent, view);
			nestedScrollParent = null;
		}
	}

	/**
	 * Dispatches a scroll step to the nested scroll parent; offsetInWindow receives the view's movement.
	 */
	public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed, int[] offsetInWindow) {
		boolean result = false;
		// When disabled or with no parent, the result is false and offsetInWindow is left as
		// passed.
		if (nestedScrollingEnabled && nestedScrollParent != null) {
			if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
				int startX = 0;
				int startY = 0;
				// offsetInWindow first holds the start location, then the movement caused by the
				// parent. For example, y 200 before and 150 after gives offsetInWindow[1] = -50.
				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					startX = offsetInWindow[0];
					startY = offsetInWindow[1];
				}
				ViewParentCompat.onNestedScroll(nestedScrollParent, view, dxConsumed, dyConsumed,
						dxUnconsumed, dyUnconsumed);
				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					offsetInWindow[0] -= startX;
					offsetInWindow[1] -= startY;
				}
				result = true;
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return result;
	}

	/**
	 * Offers a scroll to the nested scroll parent before the view scrolls; returns whether the parent consumed any of it.
	 */
	public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		boolean result = false;
		if (nestedScrollingEnabled && nestedScrollParent != null) {
			if (dx != 0 || dy != 0) {
				int startX = 0;
				int startY = 0;
				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					startX = offsetInWindow[0];
					startY = offsetInWindow[1];
				}

				// The shared buffer avoids an allocation per call. Its contents are overwritten on
				// every call.
				if (consumed == null) {
					if (consumedBuffer == null) {
						consumedBuffer = new int[2];
					}
					consumed = consumedBuffer;
				}
				// Cleared because the parent only writes what it consumes. The result is true when
				// either entry is nonzero.
				consumed[0] = 0;
				consumed[1] = 0;
				ViewParentCompat.onNestedPreScroll(nestedScrollParent, view, dx, dy, consumed);

				if (offsetInWindow != null) {
					view.getLocationInWindow(offsetInWindow);
					offsetInWindow[0] -= startX;
					offsetInWindow[1] -= startY;
				}
				result = (consumed[0] != 0 || consumed[1] != 0);
			} else if (offsetInWindow != null) {
				offsetInWindow[0] = 0;
				offsetInWindow[1] = 0;
			}
		}
		return result;
	}

	/**
	 * Dispatches a fling to the nested scroll parent.
	 */
	public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		// Returns false unless enabled and a parent is held.
		if (nestedScrollingEnabled && nestedScrollParent != null) {
			return ViewParentCompat.onNestedFling(nestedScrollParent, view, velocityX, velocityY, consumed);
		} else {
			return false;
		}
	}

	/**
	 * Offers a fling to the nested scroll parent before the view handles it.
	 */
	public final boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		if (nestedScrollingEnabled && nestedScrollParent != null) {
			return ViewParentCompat.onNestedPreFling(nestedScrollParent, view, velocityX, velocityY);
		} else {
			return false;
		}
	}
	
}
