/*
 * Shows the profile screen that the base class's setupData builds, and answers setupViews by
 * opening the user's story list in ActivityMyStories.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityMyProfileBase;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityMyProfile extends ActivityMyProfileBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setupData(savedInstanceState);
    }

    /**
     * Each call starts a new activity, and a failure to start is logged.
     */
    @Override
    public final void setupViews()
    {
        try
        {
            Intent stories = new Intent(this, ActivityMyStories.class);
            startActivity(stories);
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BWPaid.ActivityMyProfile.startMyBooksActivity", e);
        }
    }
}
