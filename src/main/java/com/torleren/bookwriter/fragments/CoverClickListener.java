/*
 * Handles a click on the cover image button by starting an image pick and crop through
 * pickAndCropImage, passing the owner fragment and the values 15 and 200 unchanged.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.tools.BookWriterTools;

final class CoverClickListener implements View.OnClickListener {

	private BookDetailsFragment owner;

	CoverClickListener(BookDetailsFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick( View v ) {
		FragmentActivity activity = null;
		
		try {
			// These checks come before getActivity, so a click that arrives after the fragment is
			// removed does nothing.
			if (this.owner.isAdded() == false)
				return;
			
			if (this.owner.isDetached())
				return;
			
			activity = this.owner.getActivity();
			
			BookWriterTools.pickAndCropImage(activity, this.owner, 15, 200);

		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.btnCoverImage.setOnClickListener.onClick", ex);
		}
		
	}

}
