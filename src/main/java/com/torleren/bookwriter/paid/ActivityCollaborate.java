/*
 * Gives the base class the collaboration layout, then lets its setupData fill that layout using
 * any saved state.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityCollaborateBase;

public class ActivityCollaborate extends ActivityCollaborateBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collaborate);
		setupData(savedInstanceState);
	}
}
