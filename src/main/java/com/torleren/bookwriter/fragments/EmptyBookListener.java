package com.torleren.bookwriter.fragments;

/**
 * No-op implementation of ExploreCallbacks.
 * 
 */
final class EmptyBookListener implements ExploreCallbacks {

    /**
     * Every method ignores its arguments, so this can stand in wherever an ExploreCallbacks is
     * needed and no action should happen.
     */
    @Override
    public final void selectCategory(String category) {
        // do nothing
    }

    @Override
    public final void searchStories(String category, String tag,
            boolean unpublished, boolean completed) {
        // do nothing        
    }

    @Override
    public final void showReviews(String storyId) {
        // do nothing
    }
}
