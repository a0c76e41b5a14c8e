/*
 * Collapses the search action view when the SearchView close button is used.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

final class SearchCollapseListener implements SearchView.OnCloseListener {
    private final MenuItem menuItem;
    private final SearchView searchView;

    SearchCollapseListener(MenuItem menuItem, SearchView searchView) {
        this.menuItem = menuItem;
        this.searchView = searchView;
    }

    @Override
    public final boolean onClose() {
        // With no menu item nothing is collapsed; returning false lets SearchView still run its
        // own close handling.
        if (menuItem != null) {
            MenuItemCompat.collapseActionView(menuItem);
            searchView.onActionViewCollapsed();
        }
        return false;
    }
}
