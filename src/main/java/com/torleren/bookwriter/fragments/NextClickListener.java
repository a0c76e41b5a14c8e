/*
 * Advances the plotline overview's adapter selection one place on click, then shows one-based
 * numbers for it and for the item after it.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

import com.torleren.bookwriter.adapters.PlotlineAdapter;

final class NextClickListener implements View.OnClickListener {
    private PlotlineOverviewFragment fragment;

    NextClickListener(PlotlineOverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        ((PlotlineAdapter) fragment.listView.getAdapter()).selectNext();
        // The index is read again after selectNext, so index 3 shows 4 here and 5 below.
        fragment.item1Text.setText(String.valueOf(((PlotlineAdapter) fragment.listView.getAdapter()).getSelectedIndex() + 1));
        fragment.item2Text.setText(String.valueOf(((PlotlineAdapter) fragment.listView.getAdapter()).getSelectedIndex() + 2));
    }
}
