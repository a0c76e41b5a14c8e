/*
 * Shows the nomination screen with up navigation enabled. On first creation it puts a
 * NominateBOTWFragment with no arguments into the detail container and relies on the fragment
 * manager to restore it afterwards. Setup errors are logged instead of thrown.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.torleren.bookwriter.activities.ActivityNominateBOTWBase;
import com.torleren.bookwriter.fragments.NominateBOTWFragment;
import com.torleren.bookwriter.tools.BookWriterTools;

public class ActivityNominateBOTW extends ActivityNominateBOTWBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nominate_botw);

		try
		{
			final ActionBar ab = getSupportActionBar();
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);

			if (savedInstanceState == null)
			{
				NominateBOTWFragment fragment = new NominateBOTWFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commit();
			}
		}
		catch (Exception e)
		{
			BookWriterTools.logException(this, "BW.ActivityNominateBOTWBase.setupData", e);
		}
	}
}
