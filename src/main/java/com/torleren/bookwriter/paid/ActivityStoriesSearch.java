/*
 * Runs the story search screen, reusing the stories layout and the base class's setupData, which
 * takes no saved state here. Its three callbacks open a story, an author's story list or a story's
 * reviews.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityStoriesSearchBase;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityStoriesSearch extends ActivityStoriesSearchBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stories);
		setupData();
	}

	@Override
	public final void searchStories(String storyID, String authorID, boolean updateFlag, boolean userNamesOnly)
	{
		// Uses the same extras keys as ActivityStories, so both screens open ActivityStory the
		// same way.
		Intent intent = new Intent(this, ActivityStory.class);
		intent.putExtra("STORY_ID", storyID);
		intent.putExtra("USER_ID", authorID);
		intent.putExtra("UPDATE_AVAILABLE_ID", updateFlag);
		startActivity(intent);
	}

	@Override
	public final void onFilterSelected(String authorID, String authorName)
	{
		// A failure to start the author stories screen is logged, not thrown.
		try
		{
			Intent intent = new Intent(this, ActivityAuthorStories.class);
			intent.putExtra("USER_ID", authorID);
			intent.putExtra("USER_NAME", authorName);
			startActivity(intent);
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "BWPaid.ActivityStory.startAuthorStoriesActivity", e);
		}
	}

	@Override
	public final void showReviews(String storyID)
	{
		// The review screen gets only the story id.
		Intent intent = new Intent(this, ActivityReviews.class);
		intent.putExtra("STORY_ID", storyID);
		startActivity(intent);
	}
}
