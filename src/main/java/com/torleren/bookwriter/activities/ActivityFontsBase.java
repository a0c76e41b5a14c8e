/*
 * Abstract base for the fonts screen: onCreate applies the theme from MyApplication, and the
 * action bar's home item closes the activity. Subclasses provide the content.
 */
package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.torleren.bookwriter.fragments.FontsFragment;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * The fonts activity hosts a {@link FontsFragment}, which downloads the fonts.
 */
public abstract class ActivityFontsBase extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme goes in before super.onCreate, so the views created afterwards pick it up.
        setTheme(MyApplication.getThemeRes(this));

        super.onCreate(savedInstanceState);
    }


    // Handle the action bar button clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int id = item.getItemId();

            if (id == android.R.id.home)
            {
                // Finish the activity for the home/back button
                finish();
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityFontsBase.onOptionsItemSelected", ex);
        }

        // Returned after a home click as well, so this method never reports the home item as
        // handled.
        return super.onOptionsItemSelected(item);
    }
}
