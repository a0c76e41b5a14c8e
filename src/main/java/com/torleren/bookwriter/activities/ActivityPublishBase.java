package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

import com.torleren.bookwriter.fragments.PublishFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * <B>ActivityPublish</B> hosts a single fragment, {@link PublishFragment}, which handles the
 * publishing of a book.  This activity creates the fragment and provides callback methods for the
 * start and the end of the publishing.
 *
 * @see PublishFragment
 */
public abstract class ActivityPublishBase extends AppCompatActivity
{
    /*
        Member Variables
     */


    protected int bookId;


    /*
        Activity Methods
     */


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Setup the theme
        setTheme(MyApplication.getThemeRes(this));

        // Setup custom progress
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The theme and the window feature are both set before super.onCreate, ahead of any
        // content being added.
        super.onCreate(savedInstanceState);
    }


    /**
     * Called when publishing starts.
     */
    public abstract void onPublishStarted();


    /**
     * Called when publishing finishes.
     */
    public abstract void onPublishFinished();



    /*
        Setup Methods
     */


    /**
     * Setup the action bar, fragments, and views.
     *
     * @param savedInstanceState If recreating a previously destroyed instance, this parameter
     *                           {@code contains the data it most recently supplied in
     *                           onSaveInstanceState(android.os.Bundle). Otherwise it is null}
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

            // -1 marks a missing book_id extra and is passed to the fragment unchanged.
            bookId = getIntent().getIntExtra("book_id", -1);

            // Only do this the first time this activity is created, the fragment will handle any
            // instance variables that need to be saved.
            if (savedInstanceState == null)
            {
                // Create the detail fragment and add it to the activity using a fragment transaction.
                Bundle arguments = new Bundle();
                // Passed on under the same key it was read from.
                arguments.putInt("book_id", bookId);
                PublishFragment fragment = new PublishFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityPublish.setupData", ex);
        }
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
                // Returns at once. Any other item goes to the superclass result.
                return true;
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityPublish.onOptionsItemSelected", ex);
        }

        return super.onOptionsItemSelected(item);
    }



}
