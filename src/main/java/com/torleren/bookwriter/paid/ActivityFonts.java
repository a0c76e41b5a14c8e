/*
 * Shows the font screen as a FontsFragment, with up navigation enabled. The fragment is created
 * only on first launch; after a configuration change the fragment manager brings back the existing
 * one, and any setup error is logged.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityFontsBase;
import com.torleren.bookwriter.fragments.FontsFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityFonts extends ActivityFontsBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fonts);

		try
		{
			final ActionBar ab = getSupportActionBar();
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);

			if (savedInstanceState == null)
			{
				FontsFragment fragment = new FontsFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
			}
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "ActivityFontsBase.setupData", e);
		}
	}
}
