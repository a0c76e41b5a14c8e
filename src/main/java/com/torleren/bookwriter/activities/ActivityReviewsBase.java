package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.torleren.bookwriter.fragments.ReviewsFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * The reviews activity is used for viewing reviews.  It is started either with the id of a local
 * book or with the id of a story, and passes that id on to the {@link ReviewsFragment}.
 */
public abstract class ActivityReviewsBase extends AppCompatActivity
{
    /*
        Member Variables
     */


    private int bookId = -1;

    private String storyId = null;


    /*
        Activity Methods
     */


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(MyApplication.getThemeRes(this));

        super.onCreate(savedInstanceState);
    }


    /**
     * Load the reviews.
     */
    public abstract void loadReviews(String storyId, String bookId);


    /**
     * Submit a new review.
     */
    public abstract void submitReview(String fanficId, String anonymous, String review);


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

            // book_id wins when both extras are present. With neither extra, both fields keep
            // their defaults and the fragment gets empty arguments.
            if (getIntent().hasExtra("book_id"))
            {
                // The reviews are for an existing book.
                bookId = getIntent().getIntExtra("book_id", -1);
            }
            else if (getIntent().hasExtra("STORY_ID"))
            {
                // Otherwise the reviews are for a story.
                storyId = getIntent().getStringExtra("STORY_ID");
            }

            // Only do this the first time this activity is created, the fragment will handle any
            // instance variables that need to be saved.
            if (savedInstanceState == null)
            {
                Bundle args = new Bundle();

                // Pass the book id if there is one, else the story id.
                if (bookId != -1)
                {
                    args.putInt("book_id", bookId);
                }
                else if (storyId != null)
                {
                    args.putString("STORY_ID", storyId);
                }

                ReviewsFragment reviewsFragment = new ReviewsFragment();
                reviewsFragment.setArguments(args);
                // On first creation the container is filled with a new fragment. On recreation the
                // restored fragment is kept.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, reviewsFragment).commit();
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "ActivityReviews.setupData", ex);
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
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityReviews.onOptionsItemSelected", ex);
        }

        // The home branch does not return early, so that click also reaches the superclass.
        return super.onOptionsItemSelected(item);
    }
}
