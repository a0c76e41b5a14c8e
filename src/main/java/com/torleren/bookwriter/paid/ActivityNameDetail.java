/*
 * Shows one name's details by passing the name_id extra from the starting intent to a
 * NameDetailFragment added to the name detail container.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityNameDetailBase;
import com.torleren.bookwriter.fragments.NameDetailFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityNameDetail extends ActivityNameDetailBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_name_detail);

		try
		{
			final ActionBar ab = getSupportActionBar();
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);

			// Only on first creation; a restored fragment keeps its own name_id argument.
			if (savedInstanceState == null)
			{
				Bundle arguments = new Bundle();
				// A missing extra becomes -1, and the fragment receives it unchanged.
				arguments.putInt("name_id", getIntent().getIntExtra("name_id", -1));

				NameDetailFragment fragment = new NameDetailFragment();
				fragment.setArguments(arguments);
				getSupportFragmentManager().beginTransaction().add(R.id.name_detail_container, fragment).commit();
			}
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "BW.ActivityNameDetailBase.setupData", e);
		}
	}
}
