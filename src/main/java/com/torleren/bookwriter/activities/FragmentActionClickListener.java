package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

/**
 * Carries out the postponed chapter action once the user answers the dialog, then closes the
 * dialog.
 */
final class FragmentActionClickListener implements DialogInterface.OnClickListener{

	private ActivityChapterListBase activity;
      
	private final int chapterPosition;
	private final ChapterAction action;
	
	/**
	 * Only used by RemoveFragment; the other actions rely on chapterPosition.
	 */
	private final Fragment fragment;
	
	FragmentActionClickListener(ActivityChapterListBase activity, ChapterAction action, 
			int chapterPosition, Fragment fragment){
		this.activity = activity;
		this.action = action;
		this.chapterPosition = chapterPosition;
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
      	switch(action){
      		case ShowChapterFragment:{
      			//The chapter detail already exists, so just jump to the view
      			((ActivityChapterListBase)activity).loadChapterDetail(chapterPosition);
      			break;
      		}
      		case ShowNameFragment:{
      			//The chapter detail already exists, so just jump to the view
      			((ActivityChapterListBase)activity).loadNameDetail(chapterPosition);
      			break;
      		}
      		// The fragment held by this listener is passed into the chained call on
      		// activity.getSupportFragmentManager().
      		case RemoveFragment:{
      			//The chapter name detail already exists, new one is blank - so just
      			//remove existing one
                activity.getSupportFragmentManager().beginTransaction()
                	.remove(fragment)
                	.commit();
      			break;
      		}
      	}
        // The dialog is dismissed whichever action ran.
        dialog.dismiss();
	}
}
