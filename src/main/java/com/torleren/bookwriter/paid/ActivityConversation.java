/*
 * Shows a conversation in a ConversationFragment built from the story and user ids in the starting
 * intent. On first creation the ids are copied into the fragment's arguments. On re-creation the
 * fragment manager restores the existing fragment, and the ids are not read again. The other
 * user's name, when passed, becomes the action bar subtitle on every creation.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityConversationBase;
import com.torleren.bookwriter.fragments.ConversationFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityConversation extends ActivityConversationBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        try
        {
            // Any failure here, such as a missing action bar, is logged instead of closing the
            // screen.
            final ActionBar ab = getSupportActionBar();
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            // Only on first creation, so the restored fragment and its arguments are kept.
            if (savedInstanceState == null)
            {
                Bundle arguments = new Bundle();
                arguments.putString("STORY_ID", getIntent().getStringExtra("STORY_ID"));
                arguments.putString("USER_ID", getIntent().getStringExtra("USER_ID"));

                ConversationFragment fragment = new ConversationFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }

            String userName = getIntent().getStringExtra("USER_NAME");
            if (userName != null)
            {
                getSupportActionBar().setSubtitle(userName);
            }
        }
        catch (Exception e)
        {
            BookWriterTools.logException(this, "ActivityConversationBase.setupData", e);
        }
    }
}
