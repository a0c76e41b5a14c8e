/*
 * Click handler that reads a category and its display name from the clicked view's tag and asks
 * the ExploreFragment to open the matching list activity.
 */
package com.torleren.bookwriter.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torleren.bookwriter.activities.ActivityBookListBase;
import com.torleren.bookwriter.tools.BookWriterTools;

/**
 * Opens a category list. The view tag must be an Object[] of {StoryListType, String name}.
 */
final class CategoryClickListener implements View.OnClickListener {
    private ExploreFragment fragment;

    CategoryClickListener(ExploreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        FragmentActivity activity = null;
        try {
            if (fragment.isAdded() && !fragment.isDetached()) {
                activity = fragment.getActivity();
                Object[] args = (Object[]) v.getTag();
                StoryListType category = (StoryListType) args[0];
                String categoryName = (String) args[1];
                // The list is opened only when the host activity is an ActivityBookListBase; in
                // any other host the click does nothing.
                if (activity instanceof ActivityBookListBase) {
                    fragment.loadActivityForType(category, categoryName);
                }
            }
        }
        catch (Exception e) {
            // A tag of the wrong shape, such as null or one with fewer than two entries, throws
            // above and is only logged here.
            BookWriterTools.logException(activity, "BW.FragmentExplore.mCategoryListener.onClick", e);
        }
    }
}
