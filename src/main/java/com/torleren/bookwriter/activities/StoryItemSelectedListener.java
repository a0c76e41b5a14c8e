package com.torleren.bookwriter.activities;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.torleren.bookwriter.fragments.StoryTypeFragment;
import com.torleren.bookwriter.model.CodedName;
import com.torleren.bookwriter.paid.R;

/**
 * Stores the selected CodedName's code in filterLanguage and passes it to the fragment's
 * setSearchQuery.
 */
final class StoryItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private ActivityStoriesBase activity;

    StoryItemSelectedListener(ActivityStoriesBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long rowId) {
        CodedName selectedItem = (CodedName) ((ArrayAdapter<?>) activity.languageSpinner.getAdapter()).getItem(pos);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        // Skips the update when detail_container is empty or the code is already filterLanguage,
        // so reselecting an item does nothing. filterLanguage must be non-null, and the fragment
        // must be a StoryTypeFragment.
        if ((fragment != null) && (!activity.filterLanguage.equals(selectedItem.code))) {
            activity.filterLanguage = selectedItem.code;
            ((StoryTypeFragment) fragment).setSearchQuery(selectedItem.code);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
