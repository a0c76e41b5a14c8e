package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.torleren.bookwriter.fragments.StoryTypeFragment;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.paid.R;

/**
 * Stores the selected BookCategory's code in filterCategory and passes it to the fragment's
 * setCategory.
 */
final class CategoryItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private ActivityStoriesBase activity;

    CategoryItemSelectedListener(ActivityStoriesBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long rowId) {
        BookCategory selectedItem = (BookCategory) ((ArrayAdapter<?>) activity.categorySpinner.getAdapter()).getItem(pos);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        // Skips the update when detail_container is empty or the code is already filterCategory,
        // so reselecting an item does nothing. filterCategory must be non-null, and the fragment
        // must be a StoryTypeFragment.
        if ((fragment != null) && (!activity.filterCategory.equals(selectedItem.code))) {
            activity.filterCategory = selectedItem.code;
            ((StoryTypeFragment) fragment).setCategory(selectedItem.code);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
