/*
 * Shows the user's own stories as a MyStoriesFragment in the detail container of the
 * author-stories layout, with up navigation on. The fragment gets an empty argument bundle, so its
 * arguments are present but hold no keys. It is created only on first launch; after a
 * configuration change the existing fragment is restored.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityMyStoriesBase;
import com.torleren.bookwriter.fragments.MyStoriesFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityMyStories extends ActivityMyStoriesBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author_stories);

        try
        {
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            if (savedInstanceState == null)
            {
                Bundle arguments = new Bundle();
                MyStoriesFragment fragment = new MyStoriesFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commit();
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BW.ActivityMyStoriesBase.setupData", e);
        }
    }
}
