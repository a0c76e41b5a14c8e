package com.torleren.bookwriter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.torleren.bookwriter.fragments.NameCallbacks;
import com.torleren.bookwriter.fragments.NameDetailFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * An activity that shows the details of a name.<p/>
 * <p/>
 * This activity uses the {@link NameDetailFragment} to show the details.
 *
 * @see NameDetailFragment
 */
public abstract class ActivityNameDetailBase extends AppCompatActivity implements NameCallbacks
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that the views are created with it.
        setTheme(MyApplication.getThemeRes(this));

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_name_detail, menu);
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
                // Check if the name has changed before closing
                NameDetailFragment nameFragment = (NameDetailFragment)getSupportFragmentManager()
                        .findFragmentById(R.id.name_detail_container);

                // With no fragment in the container, the activity closes without saving.
                if (nameFragment != null)
                {
                    if (nameFragment.hasChanged())
                    {
                        // The user changed the name without clicking the save button, save the name.
                        nameFragment.saveName(this);
                    }
                }

                // There is no early return, so after finishing, the click still goes to
                // super.onOptionsItemSelected.
                finish();
            }
            else if (id == R.id.action_feedback)
            {
                Intent intent = new Intent(this, ActivityFeedback.class);
                startActivity(intent);
            }
            else if (id == R.id.action_cancel)
            {
                // Cancel closes without the change check, so unsaved edits are dropped.
                finish();
            }
            else if (id == R.id.action_findandupdate)
            {
                NameDetailFragment nameFragment = (NameDetailFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.name_detail_container);

                if (nameFragment != null)
                {
                    // Does nothing when the container holds no fragment.
                    nameFragment.replaceNameInBook();
                }
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityNameDetailBase.onOptionsItemSelected", ex);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed()
    {
        try
        {
            // Check if the name has changed before backing out
            NameDetailFragment nameFragment = (NameDetailFragment)getSupportFragmentManager()
                    .findFragmentById(R.id.name_detail_container);

            if (nameFragment != null)
            {
                if (nameFragment.hasChanged())
                {
                    // The user changed the name then clicked the back button without clicking
                    // the save button, save the name.
                    nameFragment.saveName(this);
                }
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityNameDetailBase.onBackPressed", ex);
        }

        // Runs after the save attempt even if that attempt threw, so back always closes the
        // screen.
        super.onBackPressed();

    }


    /**
     * Does nothing in this activity.
     *
     * @param position the index of the selected name
     */
    @Override
    public final void onNameSelected(int position)
    {
        // Nothing to do here.
    }


    /**
     * Does nothing in this activity.
     */
    @Override
    public final void onNameSaved()
    {
        // Nothing to do here.
    }


    /**
     * Does nothing in this activity.
     *
     * @param position the position of the name that was removed
     */
    @Override
    public final void onNameRemoved(int position)
    {
        // Nothing to do here.
    }

}
