/*
 * Holds either a Story or a User; isStory reports which constructor was used, and the other field
 * stays null.
 */
package com.torleren.bookwriter.model;

public final class StoryResult {
	public Story story = null;
	public User alternate = null;
	private boolean storyFlag;

	public StoryResult(Story story) {
		this.story = story;
		storyFlag = true;
	}

	public StoryResult(User user) {
		this.alternate = user;
		storyFlag = false;
	}

	public boolean isStory() {
		return this.storyFlag;
	}
}
