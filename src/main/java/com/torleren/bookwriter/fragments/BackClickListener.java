/*
 * Steps the plotline overview's adapter selection back one place on click, then shows one-based
 * numbers for it and for the item after it.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.adapters.PlotlineAdapter;

final class BackClickListener implements View.OnClickListener {
    private PlotlineOverviewFragment fragment;

    BackClickListener(PlotlineOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ((PlotlineAdapter) fragment.listView.getAdapter()).selectPrevious();
        // The index is read again after selectPrevious, so index 0 shows 1 here and 2 below.
        fragment.item1Text.setText(String.valueOf(((PlotlineAdapter) fragment.listView.getAdapter()).getSelectedIndex() + 1));
        fragment.item2Text.setText(String.valueOf(((PlotlineAdapter) fragment.listView.getAdapter()).getSelectedIndex() + 2));
    }
}
