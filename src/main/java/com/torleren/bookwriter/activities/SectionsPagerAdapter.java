package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.torleren.bookwriter.fragments.ExploreFragment;
import com.torleren.bookwriter.fragments.FragmentBookList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.Locale;

/**
 * A pager adapter that returns the fragment for each page of the book list
 * and keeps track of the fragments currently instantiated.
 */
public final class SectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	
    /**
     * Maps page position to the fragment currently instantiated there. Entries are added in
     * instantiateItem and removed in destroyItem.
     */
    private SparseArray fragments = new SparseArray();
	
	private ActivityBookListBase activity;
	
	public SectionsPagerAdapter(ActivityBookListBase activity, android.support.v4.app.FragmentManager fm) {
		super(fm);
        this.activity = activity;
	}

	@Override
	public final Fragment getItem(int position) {
		// called to instantiate the fragment for the given page
		Fragment f;
		// Positions 0 and 1 must match the page count of 2 returned by getCount(). Any other position, or
		// a failed constructor, yields null.
		switch (position) {
		case 0:
			try {
				f = new FragmentBookList();
			} catch (Exception ex) {
				BookWriterTools.logException(activity, "BW.ActivityBookListBase.SectionsPagerAdapter.getItem", ex);
				f = null;
			}
			break;
		case 1:
			try {
				f = new ExploreFragment();
			} catch (Exception ex) {
				BookWriterTools.logException(activity, "BW.ActivityBookListBase.SectionsPagerAdapter.getItem", ex);
				f = null;
			}
			break;
		default:
			f = null;
		}
		return f;
	}

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Whatever super returns is recorded under position, so getFragment can find it later.
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public final int getCount() {
        // Show 2 total pages.
        return 2;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        String text;
        // Titles are upper-cased using the device's default locale. Positions other than 0 and 1
        // give null.
        Locale l = Locale.getDefault();
        switch (position) {
            case 0:
                text = activity.getString(R.string.title_books).toUpperCase(l);
                break;
            case 1:
                text = activity.getString(R.string.title_online).toUpperCase(l);
                break;
            default:
                text = null;
        }
        return text;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before delegating, so getFragment returns null for a page once it
        // is torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Null for any position that is not currently instantiated.
     */
    public final Fragment getFragment(int position) {
        return (Fragment)fragments.get(position);
    }

}
