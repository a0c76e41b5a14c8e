package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Nominate button handler that only forwards to the fragment's nominateBook.
 */
final class FragmentClickListener implements View.OnClickListener {
    private NominateBOTWFragment fragment;

    FragmentClickListener(NominateBOTWFragment nominateFragment) {
        this.fragment = nominateFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.nominateBook();
    }
}
