/*
 * Shows reviews through the base class and turns its two callbacks into navigation. loadReviews
 * opens the stories of the given user. submitReview opens a conversation for the given story and
 * user, using the same extras keys that ActivityConversation reads.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityReviewsBase;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityReviews extends ActivityReviewsBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reviews);
		setupData(savedInstanceState);
	}

	@Override
	public final void loadReviews(String userID, String userName)
	{
		// A failure to start the author stories screen is logged, not thrown.
		try
		{
			Intent intent = new Intent(this, ActivityAuthorStories.class);
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_NAME", userName);
			startActivity(intent);
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "BWPaid.ActivityReviews.startAuthorStoriesActivity", e);
		}
	}

	@Override
	public final void submitReview(String storyID, String userID, String userName)
	{
		// Same extras as ActivityMessages uses, so the conversation screen gets its fragment ids
		// and subtitle either way.
		try
		{
			Intent intent = new Intent(this, ActivityConversation.class);
			intent.putExtra("STORY_ID", storyID);
			intent.putExtra("USER_ID", userID);
			intent.putExtra("USER_NAME", userName);

			startActivity(intent);
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "BWPaid.ActivityReviews.startConversationActivity", e);
		}
	}
}
