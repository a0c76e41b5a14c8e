/*
 * Search variant of the stories screen. setupData reads the query from the launching intent, shows
 * it as the title and hosts a StoriesFragment that runs the search. The tag methods are redefined
 * to work on that StoriesFragment and to use the search listener classes, while drawer setup and
 * tag drawing come from ActivityStoriesBase.
 */
package com.torleren.bookwriter.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.torleren.bookwriter.fragments.StoriesFragment;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;

import java.util.ArrayList;

/**
 * An activity searching the online stories and users, with a drawer filtering the stories by
 * category, language and tags
 */
public abstract class ActivityStoriesSearchBase extends ActivityStoriesBase {

    /**
     * Subclasses call this after setting their content view, since it needs the action bar, the
     * drawer and detail_container. Failures are logged, not thrown.
     */
    protected final void setupData() {
        try {
            // Same drawer setup as the parent, wired to the search listener classes instead.
            setupFilters(new SearchDrawerListener(this), new SearchCategoryItemSelectedListener(this), new SearchStoryItemSelectedListener(this));

            // The query comes from the search dialog or SearchView, in the SEARCH intent. Only on a
            // fresh start; after recreation the fragment manager restores the existing fragment.
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            // With no QUERY extra, the title is set to null.
            getSupportActionBar().setTitle(query);
            // An existing fragment is detected by looking in detail_container, since this
            // setupData receives no saved-state bundle.
            if (getSupportFragmentManager().findFragmentById(R.id.detail_container) == null) {
                Bundle arguments = new Bundle();
                // The query reaches the fragment under the key SEARCH.
                arguments.putString("SEARCH", query);
                StoriesFragment fragment = new StoriesFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commit();
            }
            refreshTags();
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityStoriesSearchBase.setupData", ex);
        }
    }

    /**
     * Adds a tag chosen in ChooseTagFragment to the stories filter.
     */
    @Override
    public final void addTag(String tag) {
        // The cast is to StoriesFragment, not StoryTypeFragment, because setupData here puts a
        // StoriesFragment in detail_container.
        StoriesFragment fragment = (StoriesFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
        if (fragment != null) {
            fragment.addTag(this, tag);
            refreshTags();
        }
    }

    /**
     * Overload of the parent's static removeTag for the search screen; nothing happens while
     * detail_container is empty.
     */
    static void removeTag(ActivityStoriesSearchBase base, String tag) {
        StoriesFragment fragment = (StoriesFragment) base.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        if (fragment != null) {
            fragment.removeTag(tag);
            base.refreshTags();
        }
    }

    @Override
    final void refreshTags() {
        StoriesFragment fragment = (StoriesFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
        showTags(fragment == null ? new ArrayList() : fragment.getTags(), new SearchTagClickListener(this), new SearchDisplayTagsListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_search, menu);
        // Searching again opens a new search activity.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new SearchCollapseListener(searchMenuItem, searchView));
        return true;
    }
}
