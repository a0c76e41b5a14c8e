/*
 * Runnable whose only effect is to hide the owning StoryTypeFragment's progress indicator.
 */
package com.torleren.bookwriter.fragments;

final class ReloadStoriesTask implements Runnable {
    private StoryTypeFragment owner;

    ReloadStoriesTask(StoryTypeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.hideProgress();
    }
}
