/*
 * Do-nothing StoriesActionListener that StoriesFragment holds while detached, so callback calls
 * made then are simply ignored.
 */
package com.torleren.bookwriter.fragments;

final class NullCallbacks implements StoriesActionListener {

    @Override
    public void searchStories(String tagName, String userId, boolean userSearch, boolean storySearch) {
    }

    @Override
    public void selectCategory(String category) {
    }

    @Override
    public void showReviews(String userId) {
    }
}
