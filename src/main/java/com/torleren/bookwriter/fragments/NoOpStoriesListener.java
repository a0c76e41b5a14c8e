/*
 * A StoriesActionListener whose three methods ignore their arguments, for use where a listener is
 * required but no action should follow.
 */
package com.torleren.bookwriter.fragments;

final class NoOpStoriesListener implements StoriesActionListener {
    @Override
    public final void searchStories(
            String query, String category, boolean showSearch, boolean showList) {
    }

    @Override
    public final void selectCategory(String category) {
    }

    @Override
    public final void showReviews(String storyId) {
    }

}
