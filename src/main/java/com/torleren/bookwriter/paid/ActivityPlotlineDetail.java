/*
 * Gives the base class the plotline detail layout and then runs its setupData with any saved
 * state.
 */
package com.torleren.bookwriter.paid;

import android.os.Bundle;

import com.torleren.bookwriter.activities.ActivityPlotlineDetailBase;

public class ActivityPlotlineDetail extends ActivityPlotlineDetailBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plotline_detail);
		setupData(savedInstanceState);
	}
}
