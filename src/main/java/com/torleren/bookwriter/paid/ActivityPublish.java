/*
 * Shows the publish screen and routes both publish callbacks. When publishing starts, it opens the
 * book's chapter list, using bookId from the base class. When publishing finishes, it opens the
 * user's profile.
 */
package com.torleren.bookwriter.paid;

import android.content.Intent;
import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityPublishBase;

public class ActivityPublish extends ActivityPublishBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		setupData(savedInstanceState);
	}

	@Override
	public final void onPublishStarted()
	{
		Intent intent = new Intent(this, ActivityChapterList.class);
		intent.putExtra("book_id", bookId);
		startActivity(intent);
	}

	@Override
	public final void onPublishFinished()
	{
		Intent intent = new Intent(this, ActivityMyProfile.class);
		startActivity(intent);
	}
}
