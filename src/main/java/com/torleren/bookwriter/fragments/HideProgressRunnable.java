package com.torleren.bookwriter.fragments;

/**
 * Runnable form of hideProgress on the owning collaborate fragment.
 */
final class HideProgressRunnable implements Runnable {
    private CollaborateFragment owner;

    HideProgressRunnable(CollaborateFragment owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.hideProgress();
    }
}
