/*
 * Shows the book import screen and hands the FILENAME extra from the starting intent to an
 * ImportBookFragment as an argument. The fragment is added only when there is no saved state,
 * because a restored fragment keeps its arguments.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityImportBookBase;
import com.torleren.bookwriter.fragments.ImportBookFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityImportBook extends ActivityImportBookBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_book);

		try
		{
			final ActionBar ab = getSupportActionBar();
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);

			if (savedInstanceState == null)
			{
				// When the extra is absent the filename is null, and it is passed on unchanged.
				String filename = getIntent().getStringExtra("FILENAME");
				Bundle arguments = new Bundle();

				ImportBookFragment fragment = new ImportBookFragment();
				arguments.putString("FILENAME", filename);
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
			}
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "BW.ActivityImportBookBase.setupData", e);
		}
	}
}
