/*
 * Implements StoriesActionListener with every callback left empty, so calls made through it have
 * no effect.
 */
package com.torleren.bookwriter.fragments;

final class EmptyListener implements StoriesActionListener {
    EmptyListener() {
    }

    public final void showReviews(String paramString) {
    }

    public final void searchStories(String text, String option, boolean firstFlag, boolean secondFlag) {
    }

    public final void selectCategory(String paramString) {
    }
}
