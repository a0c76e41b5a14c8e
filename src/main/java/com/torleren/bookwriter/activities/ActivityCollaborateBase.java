/*
 * Hosts the collaboration screen for one book: setupData reads the book id from the intent and, on
 * a fresh start, puts a CollaborateFragment holding that id into the container. Users picked
 * elsewhere are passed on through addUser to whatever CollaborateFragment is in the container, and
 * showUserFragment opens the user chooser dialog. Subclasses set the layout and then call
 * setupData.
 */
package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;

import com.torleren.bookwriter.fragments.ChooseUserFragment;
import com.torleren.bookwriter.fragments.CollaborateFragment;
import com.torleren.bookwriter.model.User;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * Base activity hosting the collaboration screen of a book.
 */
public abstract class ActivityCollaborateBase extends AppCompatActivity {
    /**
     * Created the first time it is needed and then reused, so each later call shows the same
     * dialog instance again.
     */
    private ChooseUserFragment chooseUserFragment = null;

    private int bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MyApplication.getThemeRes(this));
        // A window feature must be requested before super.onCreate and before any content is set,
        // or the framework refuses it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
    }

    /**
     * The layout must already contain R.id.container; the book id defaults to -1 when the intent
     * has no "book_id" extra.
     */
    protected final void setupData(Bundle savedInstanceState) {
        try {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            bookId = getIntent().getIntExtra("book_id", -1);

            // savedInstanceState is non-null when there is fragment state
            // saved from previous configurations of this activity
            // (e.g. when rotating the screen from portrait to landscape).
            // In this case, the fragment will automatically be re-added
            // to its container so we don't need to manually add it.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putInt("book_id", bookId);
                CollaborateFragment fragment = new CollaborateFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment).commit();
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityCollaborateBase.this, "BW.ActivityCollaborate.setupData", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                // This ID represents the Home or Up button.
                finish();
                return true;
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityCollaborateBase.this, "BW.ActivityCollaborate.onOptionsItemSelected", e);
        }
        // Items other than Up, and Up after a logged exception, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    public final void addUser(User user) {
        try {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            // Users are forwarded only when the container holds a CollaborateFragment; otherwise
            // the call does nothing.
            if (fragment != null && fragment instanceof CollaborateFragment) {
                ((CollaborateFragment)fragment).addUser(this, user);
            }
        } catch (Exception e) {
            BookWriterTools.logException(ActivityCollaborateBase.this, "BW.ActivityCollaborate.addUser", e);
        }
    }

    /**
     * Called from outside this class to open the chooser; the tag lets the fragment manager find
     * the dialog while it is showing.
     */
    public final void showUserFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (this.chooseUserFragment == null) {
                this.chooseUserFragment = new ChooseUserFragment();
            }
            this.chooseUserFragment.show(fm, "fragment_choose_user");
        } catch (Exception e) {
            BookWriterTools.logException(ActivityCollaborateBase.this, "BW.ActivityCollaborateBase.showUserfragment", e);
        }
    }

}
