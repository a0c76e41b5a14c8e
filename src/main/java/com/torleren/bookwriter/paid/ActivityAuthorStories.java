/*
 * Paid-edition screen that lists an author's stories. It inflates its layout and hands the rest of
 * the setup to the base class. It then answers base-class callbacks by starting other screens,
 * passing ids as intent extras. Choosing another author starts a fresh instance of this same
 * activity on top of the current one.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityAuthorStoriesBase;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityAuthorStories extends ActivityAuthorStoriesBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_author_stories);
        setupData(savedInstanceState);
    }

    @Override
    public final void searchStories(final String storyId, String userId, boolean isName, boolean force)
    {
        // Unlike ActivityBookList, this version always starts the story screen without waiting for
        // a result, whatever force and isName hold.
        Intent _details = new Intent(this, ActivityStory.class);
        _details.putExtra("STORY_ID", storyId);
        _details.putExtra("USER_ID", userId);
        _details.putExtra("UPDATE_AVAILABLE_ID", isName);
        startActivity(_details);
    }

    @Override
    public final void showReviews(String storyId)
    {
        Intent intent = new Intent(this, ActivityReviews.class);
        intent.putExtra("STORY_ID", storyId);
        startActivity(intent);
    }

    @Override
    public final void onAuthorSelected(String authorId, String authorName)
    {
        try
        {
            Intent intent = new Intent(this, ActivityAuthorStories.class);
            intent.putExtra("USER_ID", authorId);
            intent.putExtra("USER_NAME", authorName);
            startActivity(intent);
        }
        catch (Exception _ex)
        {
            // A failure to start the screen is logged and the current screen stays open.
            BookWriterTools.logException(this, "BWPaid.ActivityAuthorStories.startAuthorStoriesActivity", _ex);
        }
    }
}
