package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.torleren.bookwriter.fragments.PlotlinesFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * This abstract class represents the activity that the user uses to view and edit plotlines for
 * a specific book.
 *
 * @see PlotlinesFragment
 */
public abstract class ActivityPlotlineDetailBase extends AppCompatActivity
{
    /*
        Member Variables
     */

    private int bookId;


    /*
        Activity Methods
     */


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Setup the theme
        setTheme(MyApplication.getThemeRes(this));

        // The theme is set before super.onCreate so that the views are created with it.
        super.onCreate(savedInstanceState);
    }


    /*
        Setup Methods
     */


    /**
     * Setup the action bar, fragments, and views.
     *
     * @param savedInstanceState If recreating a previously destroyed instance, this parameter
     {@code contains the data it most recently supplied in
     onSaveInstanceState(android.os.Bundle). Otherwise it is null}
     */
    protected final void setupData(Bundle savedInstanceState)
    {
        try
        {
            // Get the support action bar
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);

            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // -1 marks a missing book_id extra. It is passed to the fragment unchanged, so the
            // fragment sees -1 too. This is read on every call, including recreation, though it is
            // only used on first creation.
            bookId = getIntent().getIntExtra("book_id", -1);

            // Only do this the first time this activity is created, the fragment will handle any
            // instance variables that need to be saved.
            if (savedInstanceState == null)
            {
                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                Bundle arguments = new Bundle();
                // Passed on under the same key it was read from.
                arguments.putInt("book_id", bookId);

                PlotlinesFragment fragment = new PlotlinesFragment();
                fragment.setArguments(arguments);

                getSupportFragmentManager().beginTransaction().add(R.id.detail_container, fragment).commit();
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityPlotlineDetailBase.setupData", ex);
        }
    }


    /*
        Menu methods
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_plotline_detail, menu);
        return true;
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
                // Returns at once. The change-order click falls through to the superclass result.
                return true;
            }
            else if (id == R.id.action_change_order)
            {
                // Get a reference to the fragment and toggle the edit mode
                PlotlinesFragment fragment = (PlotlinesFragment)getSupportFragmentManager().findFragmentById(R.id.detail_container);
                // Null when the container holds no fragment, and the click then only reaches the
                // superclass.
                if (fragment != null)
                {
                    fragment.toggleEditMode();
                }
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityPlotlineDetailBase.onOptionsItemSelected", ex);
        }

        return super.onOptionsItemSelected(item);
    }

}
