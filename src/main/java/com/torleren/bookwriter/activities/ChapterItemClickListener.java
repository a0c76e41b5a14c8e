/*
 * Handles taps on the drawer's name list by inserting the tapped name into the chapter open in the
 * detail pane. It reads the names and drawer from the owning activity; a name with several
 * variants goes through a list dialog to NameChoiceClickListener, while other names are inserted
 * at once and the drawers closed.
 */
package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.torleren.bookwriter.fragments.ChapterDetailFragment;
import com.torleren.bookwriter.model.Name;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * The Class ChapterItemClickListener.
 */
final class ChapterItemClickListener implements AdapterView.OnItemClickListener {
	
	/** The activity. */
	ActivityChapterListBase activity;
	
  /**
   * Instantiates a new chapter item click listener.
   *
   * @param activity the activity
   */
  ChapterItemClickListener(ActivityChapterListBase activity){
  	this.activity = activity;
  }

        /* (non-Javadoc)
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
         */
        @Override
        public final void onItemClick(AdapterView parent, View view, int position, long id) {
            try{
                // The list's header rows count in position but not in names, so they are
                // subtracted; with one header, tapping row 3 reads names index 2.
                Name theName=(Name)activity.names.get(
                		position - activity.leftDrawer.getHeaderViewsCount());
                Fragment fragment = activity.getSupportFragmentManager()
                        .findFragmentById(R.id.detail_container);
                // Names can only go into a chapter, so taps while another fragment or none is
                // shown do nothing.
                if ((fragment != null)&&(fragment instanceof ChapterDetailFragment)) {
                    ArrayList<String> nameVariants = theName.getNameVariants();
                    // With several variants the user picks one; the same items array goes to the
                    // listener so the clicked index maps back to its text.
                    if (nameVariants.size() > 1){
	                    String[] items = BookWriterTools.toStringArray(nameVariants.toArray());
	                    String title = activity.getString(R.string.choose_name_title);
	                    activity.getString(R.string.choose_name_part);
	                    BookWriterTools.showMessageBoxWithList(activity, 
	                    		title, 
	                    		items, 
	                    		new NameChoiceClickListener(this, theName, items, fragment));
                    }
                    else if (nameVariants.size() == 1){
                    	ChapterDetailFragment chapterFragment = (ChapterDetailFragment) fragment;
                    	// A single variant is inserted as a full match without asking.
                    	chapterFragment.insertName(theName.nameId,
                        		String.valueOf(theName.nameId), 
                        		"FULL", nameVariants.get(0));
                    	((ActivityChapterListBase)activity).drawerLayout.closeDrawers();
                    }
                    else if (nameVariants.size() == 0){
                    	ChapterDetailFragment chapterFragment = (ChapterDetailFragment) fragment;
                    	// With no variants the localized no-name text is inserted instead, so the
                    	// tap still produces an insertion.
                    	chapterFragment.insertName(theName.nameId,
                        		String.valueOf(theName.nameId), 
                        		"FULL", activity.getString(R.string.no_name_set));
                    	((ActivityChapterListBase)activity).drawerLayout.closeDrawers();
                    }
                
                }
            }
            catch (Exception ex){
            	BookWriterTools.logException(activity, "BW.ActivityChapterListBase.onItemClick", ex);
            }
        }
}
