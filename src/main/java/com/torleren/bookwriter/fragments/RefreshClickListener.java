/*
 * Lets a button click restart the tag download by calling refreshTagList on the owning
 * ChooseTagFragment.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	
	private ChooseTagFragment fragment;
	
	RefreshClickListener(ChooseTagFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.refreshTagList();
	}

}
