/*
 * Shows the story browser through the base class and answers its callbacks by opening other
 * screens. searchStories opens one story and passes its id, the user id and the update flag.
 * onFilterSelected opens the chosen author's stories, and showReviews opens the review list for a
 * story.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityStoriesBase;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityStories extends ActivityStoriesBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);
        setupData(savedInstanceState);
    }

    @Override
    public final void searchStories(String storyID, String userID, boolean updateAvailable, boolean flagOnly)
    {
        Intent intent = new Intent(this, ActivityStory.class);
        intent.putExtra("STORY_ID", storyID);
        intent.putExtra("USER_ID", userID);
        // The update flag travels as a boolean extra under the same key that ActivityStoriesSearch
        // uses.
        intent.putExtra("UPDATE_AVAILABLE_ID", updateAvailable);
        startActivity(intent);
    }

    @Override
    public final void onFilterSelected(String authorID, String authorName)
    {
        try
        {
            // Only this navigation is wrapped in a try block; a failure to start is logged.
            Intent intent = new Intent(this, ActivityAuthorStories.class);
            intent.putExtra("USER_ID", authorID);
            intent.putExtra("USER_NAME", authorName);
            startActivity(intent);
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BWFree.ActivityStories.startAuthorStoriesActivity", e);
        }
    }

    @Override
    public final void showReviews(String storyID)
    {
        Intent intent = new Intent(this, ActivityReviews.class);
        intent.putExtra("STORY_ID", storyID);
        startActivity(intent);
    }
}
