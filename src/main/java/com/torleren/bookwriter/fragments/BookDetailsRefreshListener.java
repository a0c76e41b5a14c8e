package com.torleren.bookwriter.fragments;

import android.view.View;

/**
 * Forwards a click to BookDetailsFragment.manageFonts for this fragment.
 */
final class BookDetailsRefreshListener implements View.OnClickListener {
	private BookDetailsFragment fragment;
	BookDetailsRefreshListener(BookDetailsFragment activity) {
		this.fragment = activity;
	}
	@Override
	public final void onClick(View v) {
		fragment.manageFonts();
	}    	
}
