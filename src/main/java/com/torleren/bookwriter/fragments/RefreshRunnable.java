/*
 * Runnable that only hides the nominate fragment's progress display when run.
 */
package com.torleren.bookwriter.fragments;

final class RefreshRunnable implements Runnable {
    private NominateBOTWFragment fragment;

    RefreshRunnable(NominateBOTWFragment nominateFragment) {
        this.fragment = nominateFragment;
    }

    @Override
    public final void run() {
        fragment.hideProgress();
    }
}
