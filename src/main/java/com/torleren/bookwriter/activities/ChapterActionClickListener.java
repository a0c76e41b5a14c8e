package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

/**
 * Applies the chosen chapter action after confirmation; it works in the same way as
 * FragmentActionClickListener.
 */
final class ChapterActionClickListener implements DialogInterface.OnClickListener{

	private ActivityChapterListBase activity;
                
	private final int chapterPosition;
	
	private final ChapterAction action;

	private final Fragment fragment;
	
	ChapterActionClickListener(ActivityChapterListBase activity, 
			ChapterAction action, int chapterPosition, Fragment fragment){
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
      		case RemoveFragment:{
      			//The chapter detail already exists, new one is blank - so just
      			//remove existing one
                activity.getSupportFragmentManager().beginTransaction()
                	.remove(fragment)
                	.commit();
      			break;
      		}
      	}
        // The dialog is dismissed after any action.
        dialog.dismiss();
	}
}
