package com.torleren.bookwriter.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torleren.bookwriter.fragments.BookDetailsFragment;
import com.torleren.bookwriter.fragments.FragmentChapterList;
import com.torleren.bookwriter.fragments.FragmentNameList;
import com.torleren.bookwriter.fragments.NotesFragment;
import com.torleren.bookwriter.fragments.PlotlineOverviewFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.Locale;

/**
 * Pager adapter for the five book tabs: details, chapters, names, plotlines and notes. Each new
 * fragment gets the book_id from the activity's launching intent. Fragments are tracked by
 * position as they are instantiated and destroyed, so other code can reach a live tab, such as the
 * chapter list at position 1, through getCachedFragment. Titles come from string resources and are
 * upper-cased.
 */
public final class ChapterSectionsAdapter extends android.support.v4.app.FragmentPagerAdapter {
	private ActivityChapterListBase activity;
	/**
	 * Holds only the fragments currently attached by the pager; a position that was never
	 * instantiated, or was destroyed, maps to null.
	 */
	private SparseArray<Fragment> fragmentsByPosition;
	
	public ChapterSectionsAdapter(ActivityChapterListBase activity, android.support.v4.app.FragmentManager fm) {
		super(fm);
		this.activity = activity;
		fragmentsByPosition = new SparseArray<Fragment>();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		try {
			switch (position) {
			case 0:
				// book details
				fragment = new BookDetailsFragment();
				break;
			case 1:
				// chapter list
				fragment = new FragmentChapterList();
				break;
			case 2:
				// name list	
				fragment = new FragmentNameList();
				break;
			case 3:
				// plotlines
				fragment = new PlotlineOverviewFragment();
				break;
			case 4:
				// notes
				fragment = new NotesFragment();
				break;
			default:
				break;
			}
			Bundle args = new Bundle();
			// When the intent has no book_id extra, every tab fragment receives -1.
			args.putInt("book_id", activity.getIntent().getIntExtra("book_id", -1));
			fragment.setArguments(args);
		} 
		catch (Exception e) {
			BookWriterTools.logException(activity, "BW.ActivityChapterListBase.SectionsPagerAdapter.getItem", e);
		}
		
		return fragment;
	}
	
	/**
	 * Creates the item and remembers the fragment for its position
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    // FragmentPagerAdapter may reuse a fragment that the FragmentManager still holds without
	    // calling getItem, so recording here catches both new and reused fragments.
	    Fragment fragment = (Fragment) super.instantiateItem(container, position);
	    this.fragmentsByPosition.put(position, fragment);
	    return fragment;
	}

	@Override
	public int getCount() {
		// Must stay in step with the cases in getItem and getPageTitle; a position outside 0 to 4
		// gets no fragment and a null title.
		return 5;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Upper-casing uses the device's default locale. For example, a section title "Notes" is
		// shown as "NOTES".
		Locale l = Locale.getDefault();
		String retval = null;
		switch (position) {
		case 0:
			retval = activity.getString(R.string.title_section0).toUpperCase(l);
			break;
		case 1:
			retval = activity.getString(R.string.title_section1).toUpperCase(l);
			break;
		case 2:
			retval = activity.getString(R.string.title_section2).toUpperCase(l);
			break;
		case 3:
			retval = activity.getString(R.string.title_section3).toUpperCase(l);
			break;
		case 4:
			retval = activity.getString(R.string.title_section4).toUpperCase(l);
			break;
		default:
			break;
		}
		return retval;
	}
	
	/**
	 * Forgets the fragment for its position before destroying the item
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    this.fragmentsByPosition.remove(position);
	    super.destroyItem(container, position, object);
	}
	
	/**
	 * Returns null for a position that is not currently instantiated, so callers must check the
	 * result.
	 */
	public Fragment getCachedFragment(int position) {
		return this.fragmentsByPosition.get(position);
	}
}
