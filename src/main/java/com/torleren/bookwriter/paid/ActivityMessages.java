/*
 * Shows the message list in a MessagesFragment and opens a conversation screen when the base class
 * reports a chosen conversation. The title changes to the new-messages string only when the
 * starting intent carries EXTRA_NEW_MESSAGES set to true. The fragment is created only when there
 * is no saved state.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityMessagesBase;
import com.torleren.bookwriter.fragments.MessagesFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityMessages extends ActivityMessagesBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        try
        {
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            // hasExtra together with a false default means that both a missing extra and an
            // explicit false keep the default title.
            if (getIntent().hasExtra(ActivityMessagesBase.EXTRA_NEW_MESSAGES)
                    && getIntent().getBooleanExtra(ActivityMessagesBase.EXTRA_NEW_MESSAGES, false))
            {
                ab.setTitle(getString(R.string.new_messages));
            }

            if (savedInstanceState == null)
            {
                MessagesFragment fragment = new MessagesFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "ActivityMessagesBase.setupData", e);
        }
    }

    /**
     * Passes the story id, user id and user name under the STORY_ID, USER_ID and USER_NAME keys
     * that ActivityConversation reads to build its fragment and subtitle. A failure to start is
     * logged.
     */
    @Override
    public final void startConversationActivity(String storyID, String userID, String userName)
    {
        try
        {
            Intent intent = new Intent(this, ActivityConversation.class);
            intent.putExtra("STORY_ID", storyID);
            intent.putExtra("USER_ID", userID);
            intent.putExtra("USER_NAME", userName);

            startActivity(intent);
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "BWPaid.ActivityMessages.startConversationActivity", e);
        }
    }
}
