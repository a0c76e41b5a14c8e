/*
 * Changes only the context menu info: each call wraps this layout in a new ContextMenuTagHolder,
 * so the menu handler is handed the long-pressed row itself. Construction, measuring and layout
 * are those of a plain LinearLayout.
 */
package com.torleren.bookwriter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.LinearLayout;

/**
 * A row whose context menu info is a ContextMenuTagHolder holding the row itself, so the menu
 * handler gets whatever was set as the row's tag.
 */
public class ViewGroupWithContextInfo extends LinearLayout {

	public ViewGroupWithContextInfo(Context context) {
		super(context);
	}
	public ViewGroupWithContextInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ViewGroupWithContextInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return new ContextMenuTagHolder(this);
	}
}
