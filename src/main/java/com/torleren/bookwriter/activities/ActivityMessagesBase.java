/*
 * Abstract base for the messages screen: onCreate applies the theme from MyApplication, and the
 * action bar's home item closes the activity. Subclasses implement startConversationActivity to
 * open the chosen conversation. EXTRA_NEW_MESSAGES is the intent key that signals unread messages.
 */
package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.torleren.bookwriter.fragments.MessagesFragment;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

/**
 * The messages activity lists the user's conversations in a {@link MessagesFragment} and opens
 * the one chosen.
 */
public abstract class ActivityMessagesBase extends AppCompatActivity
{
    /**
     * Extra holding whether there are unread messages; the title then says so.
     */
    public static final String EXTRA_NEW_MESSAGES = "EXTRA_NEW_MESSAGES";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be applied before super.onCreate, or the views built during creation
        // would not use it.
        setTheme(MyApplication.getThemeRes(this));

        super.onCreate(savedInstanceState);
    }

    /**
     * Opens the conversation with a user about a story.
     */
    public abstract void startConversationActivity(String storyId, String userId, String userName);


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
            BookWriterTools.logException(this, "BW.ActivityMessagesBase.onOptionsItemSelected", ex);
        }

        // The result comes from the superclass even after finish, so the home click is not
        // reported as consumed by this method.
        return super.onOptionsItemSelected(item);
    }
}
