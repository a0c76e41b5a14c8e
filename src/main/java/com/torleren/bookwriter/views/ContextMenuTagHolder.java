/*
 * Given as the ContextMenuInfo of a context menu. The view field is public and is set once by the
 * constructor.
 */
package com.torleren.bookwriter.views;

import android.view.ContextMenu;
import android.view.View;

/**
 * Menu info carrying the view the menu was opened on, so the handler can read its tag.
 */
public class ContextMenuTagHolder implements ContextMenu.ContextMenuInfo {
	public View view;

	public ContextMenuTagHolder(View view) {
		this.view = view;
	}
}
