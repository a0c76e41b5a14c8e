/*
 * Sets up a screen that lists one author's stories. onCreate applies the app theme and requests
 * the indeterminate progress feature before the base class runs. Subclasses then call setupData,
 * which reads the author from the launching intent, titles the action bar with the name and, on a
 * first start only, places a FragmentAuthorStories carrying both values into the detail container.
 * The home button closes the screen, and category selection does nothing.
 */
package com.torleren.bookwriter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.torleren.bookwriter.fragments.FragmentAuthorStories;
import com.torleren.bookwriter.fragments.StoriesActionListener;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * An activity showing the stories of an author
 */
public abstract class ActivityAuthorStoriesBase extends AppCompatActivity implements StoriesActionListener {
    /**
     * Author id from the USER_ID extra; it stays null until setupData runs.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and window feature have to be in place before super.onCreate and before any
        // content view is set, or they have no effect.
        setTheme(MyApplication.getThemeRes(this));
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
    }

    /**
     * Call only after the subclass has set a content view with an action bar and
     * R.id.detail_container. Any exception, such as a missing action bar, is logged and the
     * remaining steps are skipped.
     */
    protected final void setupData(Bundle savedInstanceState) {
        try {
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            Intent i = getIntent();
            userId = i.getStringExtra("USER_ID");
            String username = i.getStringExtra("USER_NAME");
            ab.setTitle(username);

            // After recreation the fragment manager restores the earlier fragment itself, so
            // adding one here would stack a duplicate.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putString("USER_ID", userId);
                arguments.putString("USER_NAME", username);
                FragmentAuthorStories fragment = new FragmentAuthorStories();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commit();
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityAuthorStoriesBase.setupData", ex);
        }
    }

    public abstract void onAuthorSelected(String userId, String userName);

    /**
     * Final and empty, so no subclass can react to category selection on this screen.
     */
    @Override
    public final void selectCategory(String category){
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_author_stories, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();

            // The up button ends this activity, and the item is still passed on to the base class
            // afterwards.
            if (id == android.R.id.home) {
                this.finish();
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityAuthorStoriesBase.onOptionsItemSelected", ex);
        }
        return super.onOptionsItemSelected(item);
    }
}
