package com.torleren.bookwriter.fragments;

/**
 * No-op implementation of StoriesActionListener.
 * 
 */
final class EmptyBookListener implements StoriesActionListener {

    /**
     * Every method ignores its arguments, so this can stand in wherever a StoriesActionListener is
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
