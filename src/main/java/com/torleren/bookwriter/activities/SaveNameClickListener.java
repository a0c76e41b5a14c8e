package com.torleren.bookwriter.activities;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.torleren.bookwriter.fragments.FragmentNameList;
import com.torleren.bookwriter.fragments.NameDetailFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Saves the open name before continuing to the action the user first chose, so leaving the page
 * keeps the edits.
 */
final class SaveNameClickListener implements DialogInterface.OnClickListener{

	private ActivityChapterListBase activity;
	
	private final int chapterPosition;
	private final ChapterAction action;
	
	private final Fragment fragment;
	
	SaveNameClickListener(ActivityChapterListBase activity, Fragment fragment, 
			ChapterAction action, int chapterPosition){
		this.activity = activity;
                
        this.fragment = fragment;
        this.action = action;
        this.chapterPosition = chapterPosition;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        try{
    		//The user has asked to go off to a new page without saving the name.
            //Do this for them and then continue on with their initial selection
              
        	((NameDetailFragment)fragment).saveName(activity);

        	//Refresh the list data
        	ActivityChapterListBase.reloadNames(activity);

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
					//The chapter name detail already exists, new one is blank - so just
					//remove existing one
					activity.getSupportFragmentManager().beginTransaction()
		            	.remove((Fragment)fragment)
		            	.commit();
					// In pager layouts the name list is fragment 2 of the pager adapter; otherwise
					// it is looked up by the name_list id.
					FragmentNameList nameList = null;
					//Refresh the name list
					if (activity.pagerAdapter != null)
						nameList = (FragmentNameList)activity.pagerAdapter.getCachedFragment(2);
					else
						nameList = (FragmentNameList) activity.getSupportFragmentManager().findFragmentById(R.id.name_list);
		            // With no name list found, the refresh is skipped.
		            if (nameList != null)
		            	nameList.refreshNames();
					break;
				}
			}
			
            // Dismissal only happens on success; after an exception the dialog stays open.
            dialog.dismiss();
        }
        catch (Exception ex){
        	BookWriterTools.logException(activity, "BW.ActivityChapterListBase.questionSaveName.onClick", ex);
        }
	}
}
