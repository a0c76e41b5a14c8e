/*
 * Click handler for a BookDetailsFragment view; it keeps the fragment it was built with and calls
 * changeBookName on every click.
 */
package com.torleren.bookwriter.fragments;

import android.view.View;

 /**
  * Forwards a click to BookDetailsFragment.changeBookName for this fragment.
  */
 final class BookDetailsActionListener implements View.OnClickListener {
	 private BookDetailsFragment fragment;
	 BookDetailsActionListener(BookDetailsFragment activity) {
		 this.fragment = activity;
	 }
	@Override
	public final void onClick(View v) {
		fragment.changeBookName();
	}    	
}
