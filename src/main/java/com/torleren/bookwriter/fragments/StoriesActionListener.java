/*
 * Callbacks for searching stories, selecting a category and showing one story's reviews.
 */
package com.torleren.bookwriter.fragments;

public interface StoriesActionListener {
	void searchStories(String category, String language, boolean xyz, boolean reset);

	void selectCategory(String category);

	void showReviews(String storyId);
}
