package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Click handler that only forwards to the fragment's refresh.
 */
final class FragmentClickListener implements View.OnClickListener {
    private NominateBOTWFragment fragment;

    FragmentClickListener(NominateBOTWFragment nominateFragment) {
        this.fragment = nominateFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.fireRefresh();
    }
}
