/*
 * Close handler for a SearchView shown as a menu action view: on close it collapses both the menu
 * item and the view.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

/**
 * Holds searchView and menuItem so the callback can act on both.
 */
final class BookListSearchCloseListener implements SearchView.OnCloseListener {
	
	private final SearchView searchView;
	private final MenuItem menuItem;
	
	BookListSearchCloseListener(SearchView searchView, MenuItem menuItem) {
		this.searchView = searchView;
		this.menuItem = menuItem;
	}
	
    @Override
    public final boolean onClose() {
    	// With a null searchView nothing happens. The result is false either way.
    	if (searchView != null) {
    		// The menu item is collapsed before the view's own collapse callback runs.
    		MenuItemCompat.collapseActionView(menuItem);
    		searchView.onActionViewCollapsed();
    	}
        // Returning false leaves SearchView's own close handling in place.
        return false;
    }
	
}
