package com.torleren.bookwriter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torleren.bookwriter.fragments.MyProfileFragment;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Collaboration;
import com.torleren.bookwriter.model.Story;
import com.torleren.bookwriter.model.TextCount;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.model2.ErrorCode;
import com.torleren.bookwriter.model2.ObjectResult;
import com.torleren.bookwriter.model2.WebInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Activity that shows the user's profile if one is setup.  This activity will show the profile
 * details and give the user the ability to edit, import and export it.
 *
 * @see MyProfileFragment
 */
public abstract class ActivityMyProfileBase extends AppCompatActivity
{
    /*
        Member Variables
     */

    ProgressBar progressBar;

    /**
     * Set while a profile save is running so that repeated save clicks cannot start a second
     * upload thread. Cleared only by resetUploading().
     */
    boolean uploading = false;


    /*
        Activity Methods
     */


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            setTheme(MyApplication.getThemeRes(this));

            // Setup custom progress
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            // The theme and the window feature are both set before super.onCreate, ahead of any
            // content being added.
            super.onCreate(savedInstanceState);
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityMyProfile.onCreate", ex);
        }
   }


    /**
     * Each subclass implements this. This class never calls it.
     */
    public abstract void setupViews();



    /*
        Toolbar Methods
     */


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
                // Returns at once, so the click is not passed on to the superclass. Every other
                // branch falls through to the superclass result.
                return true;
            }
            else if (id == R.id.action_save)
            {
                // A click while a save is running is ignored. The flag stays set until
                // resetUploading() is called.
                if (!uploading)
                {
                    // Setup the screen to show the uploading progress
                    uploading = true;
                    showProgress();

                    // Start a background thread to save the profile
                    Thread uploadThread = new Thread(new ProfileSaveRunnable(this));
                    uploadThread.setName("Uploading Profile");
                    uploadThread.start();
                }
            }
            else if (id == R.id.action_import)
            {
                try
                {
                    // Get the text for the settings edit text box
                    EditText editText = (EditText) LayoutInflater.from(this)
                            .inflate(R.layout.edittext, null, false);

                    // Single-line plain text input for the pasted settings string.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);

                    // Display a message dialog with the edit text box
                    BookWriterTools.showMessageBoxForText(this,
                            getString(R.string.import_profile),
                            getString(R.string.import_profile_detail),
                            editText,
                            new ProfileImportListener(this, editText));
                }
                catch(Exception ex)
                {
                    BookWriterTools.logException(this, "BW.ActivityMyProfile.importProfile", ex);
                }
            }
            else if (id == R.id.action_export)
            {
                try
                {
                    String userid = MyApplication.getUserId(this);
                    String password = MyApplication.getPassword(this);
                    String username = MyApplication.getUserName(this);

                    // Export needs both a user id and a password. The user name may be null and is
                    // passed on as it is.
                    if ((userid != null) && (password != null))
                    {
                        // The id, password and user name are encoded into one string, which is
                        // shared as plain text.
                        String settings = BookWriterTools.encodeSettings(userid, password, username);

                        // Share the settings
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, settings);
                        startActivity(Intent.createChooser(sendIntent,
                                getResources().getString(R.string.share_with)));
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.no_profile_setup), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                catch(Exception ex)
                {
                    BookWriterTools.logException(this, "BW.ActivityMyProfile.exportProfile", ex);
                }
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityMyProfile.onOptionsItemSelected", ex);
        }

        // Save, import and export clicks also reach this, even when they were handled above.
        return super.onOptionsItemSelected(item);
    }



    /*
        Setup Methods
     */



    /**
     * Configure the activity's data , setup the action bar, fragments, and views.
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

            // Setup the progress bar
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Only do this the first time this activity is created, the fragment will handle any
            // instance variables that need to be saved.
            if (savedInstanceState == null)
            {
                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                Bundle arguments = new Bundle();
                MyProfileFragment fragment = new MyProfileFragment();
                fragment.setArguments(arguments);
                // The fragment gets an empty arguments bundle.
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityMyProfile.setupData", ex);
        }
    }


    /*
        Menu methods
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main_my_profile, menu);
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityMyProfile.onCreateOptionsMenu", ex);
        }

        // Returns true even if inflating failed, so the menu is still shown, possibly empty.
        return true;
    }



    /*
        Profile Methods
     */

    /**
     * Allow the profile to be saved again.
     */
    void resetUploading()
    {
        uploading = false;
    }


    /**
     * Reload the profile into the view after a save, and hide the progress bar.
     */
    void loadProfile()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof MyProfileFragment)
        {
            ((MyProfileFragment) fragment).refreshProfile();
        }
        hideProgress();
    }


    /**
     * Start a background thread that validates the given user.
     */
    void validateUser(String userId, String password, String userName)
    {
        // Returns right away. The check runs on a separate thread named "Validating User".
        Thread validateThread = new Thread(new ProfileImportTask(this, userId, password, userName));
        validateThread.setName("Validating User");
        validateThread.start();
    }


    /**
     * Download and store every story of the list that isn't saved locally yet.
     */
    void analyseSavedStories(String userId, ArrayList list)
    {
        try
        {
            BookDatabaseHelper database = BookDatabaseHelper.getInstance(this);
            ArrayList savedStories = database.getStories();

            // The list must hold TextCount items and the saved list Story items, as the casts
            // require. Each reference is matched by id with a linear scan of the saved stories.
            for (TextCount reference : (ArrayList<TextCount>) list)
            {
                // Check if the story is already saved
                boolean found = false;
                Iterator iterator = savedStories.iterator();
                while (iterator.hasNext())
                {
                    Story saved = (Story) iterator.next();
                    if (reference.text.equals(saved.storyId))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    // Blocks until each download returns, one story after another.
                    ObjectResult result = WebInterface.storyGet(this, userId, reference.text);
                    // A failed download is skipped. The story stays unsaved, so a later call tries
                    // it again.
                    if (result.code == ErrorCode.NoError)
                    {
                        database.insertStory((Story) result.value);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // One exception ends the whole loop, so the remaining references are not processed.
            BookWriterTools.logException(this, "BW.ActivityMyProfile.analyseSavedStories", ex);
        }
    }


    /**
     * Download and store every collaboration of the list that isn't stored locally yet.
     */
    void analyseCollaborations(String userId, String password, ArrayList list)
    {
        try
        {
            // New collaborations are collected first and downloaded afterwards. The ids read from
            // the database are therefore only those stored before this call.
            ArrayList<Collaboration> newCollaborations = new ArrayList<>();
            BookDatabaseHelper database = BookDatabaseHelper.getInstance(this);
            ArrayList collaborationIds = database.getCollaborations();

            for (Collaboration collaboration : (ArrayList<Collaboration>) list)
            {
                // Check if the collaboration is already stored
                boolean found = false;
                Iterator iterator = collaborationIds.iterator();
                while (iterator.hasNext())
                {
                    String collaborationId = (String) iterator.next();
                    if (collaboration.collaborationId.equals(collaborationId))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    newCollaborations.add(collaboration);
                }
            }

            if (newCollaborations.size() > 0)
            {
                for (Collaboration collaboration : newCollaborations)
                {
                    // Each download has its own try, so a failure on one collaboration, such as
                    // unreadable JSON, is logged and the rest still run.
                    try
                    {
                        ObjectResult result = WebInterface.collaborationGet(this, userId, password,
                                collaboration.collaborationId);
                        if (result.code == ErrorCode.NoError)
                        {
                            Collaboration downloaded = (Collaboration) result.value;
                            // bookData is decoded to JSON text and built into a book. The book is
                            // stored first because its id is needed for the collaboration record.
                            String json = BookWriterTools.decompressFromBase64(downloaded.text);
                            JSONObject object = new JSONObject(json);
                            Book book = new Book(this, object);
                            database.importBook(book);
                            database.insertCollaboration(book.bookId, downloaded.collaborationId, downloaded.userId,
                                    downloaded.userName, downloaded.version,
                                    downloaded.createdDate, downloaded.lastEditedDate,
                                    downloaded.lastEditedByUserId, downloaded.lastEditedByUserName,
                                    downloaded.publishUnder, downloaded.onlyAuthorPublish,
                                    downloaded.onlyAuthorUnpublish);
                        }
                    }
                    catch(Exception ex)
                    {
                        BookWriterTools.logException(this,
                                "BW.ActivityMyProfileBase.analyseCollaborations.loop", ex);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            BookWriterTools.logException(this, "BW.ActivityMyProfileBase.analyseCollaborations", ex);
        }
    }



    /*
        View Methods
     */

    /**
     * Show the progress bar
     */
    final void showProgress()
    {
        // progressBar stays null until setupData runs, and also when the layout has no progressBar
        // view.
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hide the progress bar
     */
    void hideProgress()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

}
