package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.torleren.bookwriter.fragments.NameDetailFragment;
import com.torleren.bookwriter.paid.R;

/**
 * On confirmation, the edited name replaces every use of it across the book's chapters.
 */
final class NameFragmentConfirmClickListener implements DialogInterface.OnClickListener{
	
	private ActivityChapterListBase activity;

	NameFragmentConfirmClickListener(ActivityChapterListBase activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // Check if we are currently showing the detail
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.detail_container);
        // The replacement is only run if the detail pane still shows a name when the user
        // confirms.
        if ((fragment != null) && (fragment instanceof NameDetailFragment)) {
            NameDetailFragment nameFragment = (NameDetailFragment) fragment;
            //Replace all current instances of the name in
            //chapters with the new name
            nameFragment.replaceNameInBook();
        }
	}
}
