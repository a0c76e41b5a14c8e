/*
 * Base for the screen that lists online stories of one type. setupData wires the filter drawer,
 * puts a StoryTypeFragment built from the launching intent into detail_container and draws its
 * tags. The drawer's category and language spinners report through listener objects that are given
 * this activity. Tag buttons work through addTag, removeTag and refreshTags, which read and change
 * the tag list held by the hosted fragment. Subclasses must set a content view with drawer_layout,
 * spCategory, spLanguage, rlTags and detail_container before they call setupData.
 */
package com.torleren.bookwriter.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.torleren.bookwriter.fragments.BookDetailsFragment;
import com.torleren.bookwriter.fragments.ChooseTagFragment;
import com.torleren.bookwriter.fragments.StoriesActionListener;
import com.torleren.bookwriter.fragments.StoryTypeFragment;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.model.CodedName;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.RowLayout;

import java.util.ArrayList;

/**
 * An activity showing the online stories of one type, with a drawer filtering them by category,
 * language and tags
 */
public abstract class ActivityStoriesBase extends AppCompatActivity implements StoriesActionListener {
    /**
     * These three fields are package-private, are set in setupFilters and stay null until it runs.
     */
    DrawerLayout drawerLayout;
    Spinner categorySpinner;
    Spinner languageSpinner;
    /**
     * Holds one button per filter tag plus a trailing "+" button; showTags rebuilds its contents
     * in full each time.
     */
    private RowLayout tagsLayout;
    /**
     * Codes of the current filters; both start empty, the code of the first spinner entry.
     */
    String filterCategory = "";
    String filterLanguage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that everything created afterwards uses it.
        setTheme(MyApplication.getThemeRes(this));
        super.onCreate(savedInstanceState);
    }

    /**
     * Subclasses call this after setting their content view, since it needs the action bar, the
     * drawer and detail_container. Failures are logged, not thrown.
     */
    protected final void setupData(Bundle savedInstanceState) {
        try {
            // Each listener receives this activity. ActivityStoriesSearchBase passes its own
            // listener classes through the same setupFilters.
            setupFilters(new StoriesDrawerListener(this), new CategoryItemSelectedListener(this), new StoryItemSelectedListener(this));

            // Only on a fresh start; after recreation the fragment manager restores the existing
            // fragment.
            if (savedInstanceState == null) {
                Intent i = getIntent();
                Bundle arguments = new Bundle();
                // A missing STORYTYPE extra becomes 0, and a missing CATEGORY extra is stored as
                // null; both are passed to the fragment unchanged.
                arguments.putInt("STORYTYPE", i.getIntExtra("STORYTYPE", 0));
                arguments.putString("CATEGORY", i.getStringExtra("CATEGORY"));
                StoryTypeFragment fragment = new StoryTypeFragment();
                fragment.setArguments(arguments);
                // The call is replace rather than add, so detail_container never holds two stacked
                // fragments.
                getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commit();
            }
            // commit only schedules the transaction. On a fresh start findFragmentById can
            // therefore still return null here, and the drawer then shows just the "+" button.
            refreshTags();
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityStoriesBase.setupData", ex);
        }
    }

    /**
     * Shows the Up button and sets up the filter drawer with its category and language spinners.
     * The drawer opens only from the fragment's filter button.
     */
    final void setupFilters(DrawerLayout.DrawerListener drawerListener, AdapterView.OnItemSelectedListener categoryListener, AdapterView.OnItemSelectedListener languageListener) {
        // getSupportActionBar returns null when there is no action bar or toolbar. The calls below
        // then throw, and setupData catches and logs the exception.
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is locked closed, an edge swipe cannot open it; showFilterDrawer
        // unlocks it before opening.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(drawerListener);
        categorySpinner = (Spinner) findViewById(R.id.spCategory);
        languageSpinner = (Spinner) findViewById(R.id.spLanguage);
        tagsLayout = (RowLayout) findViewById(R.id.rlTags);

        // Spinner positions follow the order of BookCategory.getAll(), and ArrayAdapter shows each
        // entry's toString().
        ArrayAdapter<BookCategory> categories = new ArrayAdapter<BookCategory>(this, android.R.layout.simple_spinner_item, BookCategory.getAll());
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categories);
        categorySpinner.setOnItemSelectedListener(categoryListener);

        // A story list can be filtered by any language a book is written in; "None" (no code)
        // shows every language.
        ArrayList<CodedName> langs = BookDetailsFragment.getLanguages();
        // The entry is inserted at index 0 so that it is the spinner's default first entry. For
        // example, with two languages returned, None sits at 0 and the languages at 1 and 2.
        langs.add(0, new CodedName("None", ""));
        ArrayAdapter<CodedName> languages = new ArrayAdapter<CodedName>(this, android.R.layout.simple_spinner_item, langs);
        languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languages);
        languageSpinner.setOnItemSelectedListener(languageListener);
    }

    /**
     * Implemented by subclasses; showUserProfile forwards a user's id and name here as authorId
     * and authorName.
     */
    public abstract void onFilterSelected(String authorId, String authorName);

    /**
     * Opens the stories of a user shown in the list.
     */
    public final void showUserProfile(String userId, String userName) {
        onFilterSelected(userId, userName);
    }

    /**
     * Category picks made through StoriesActionListener are ignored, and final stops subclasses
     * from changing that.
     */
    @Override
    public final void selectCategory(String category){
    }

    /**
     * Opens the filter drawer; it locks closed again when it is closed.
     */
    public final void showFilterDrawer() {
        // The drawer is unlocked first so the user can also swipe it shut while it is open. END is
        // the right edge in left-to-right layouts.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * Shows the popular tags to choose one from.
     */
    static void displayTags(ActivityStoriesBase base) {
        // Static and given the activity explicitly, so helper classes that hold a reference can
        // call it. "fragment_choose_tag" names the dialog in the fragment manager.
        new ChooseTagFragment().show(base.getSupportFragmentManager(), "fragment_choose_tag");
    }

    /**
     * Adds a tag chosen in ChooseTagFragment to the stories filter.
     */
    public void addTag(String tag) {
        // detail_container must hold a StoryTypeFragment here, or the cast throws.
        // ActivityStoriesSearchBase overrides this method for its StoriesFragment.
        StoryTypeFragment fragment = (StoryTypeFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
        if (fragment != null) {
            fragment.addTag(this, tag);
            // The drawer is redrawn only after the fragment has changed its tags, so it mirrors
            // the fragment's list.
            refreshTags();
        }
    }

    /**
     * Static counterpart of addTag for removal; with no fragment, nothing changes. refreshTags is
     * called on base, so a subclass override applies.
     */
    static void removeTag(ActivityStoriesBase base, String tag) {
        StoryTypeFragment fragment = (StoryTypeFragment) base.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        if (fragment != null) {
            fragment.removeTag(tag);
            base.refreshTags();
        }
    }

    void refreshTags() {
        StoryTypeFragment fragment = (StoryTypeFragment) getSupportFragmentManager().findFragmentById(R.id.detail_container);
        // With no fragment an empty list is passed, which leaves only the "+" button. New
        // listeners bound to this activity are created on every refresh.
        showTags(fragment == null ? new ArrayList() : fragment.getTags(), new TagClickListener(this), new DisplayTagsClickListener(this));
    }

    /**
     * Shows the filter tags in the drawer, each removed by a click, then a "+" button to add one.
     */
    final void showTags(ArrayList tags, View.OnClickListener removeListener, View.OnClickListener addListener) {
        // Clearing first makes each call rebuild the row from scratch; without it, repeated
        // refreshes would append duplicate buttons.
        tagsLayout.removeAllViews();
        for (Object tag : tags) {
            // Inflated with attachToRoot false so that tagsLayout supplies the layout params while
            // addView does the attaching.
            Button b = (Button) getLayoutInflater().inflate(R.layout.button_tag, tagsLayout, false);
            // Every entry must be a String or this cast throws. All tag buttons share the single
            // removeListener.
            b.setText((String) tag);
            b.setOnClickListener(removeListener);
            tagsLayout.addView(b);
        }
        // The "+" button is always added last, even when tags is empty.
        Button b = (Button) getLayoutInflater().inflate(R.layout.button_tag, tagsLayout, false);
        b.setText("+");
        b.setOnClickListener(addListener);
        tagsLayout.addView(b);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_search, menu);
        // Searching opens the search activity, the default searchable of this one.
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // getSearchableInfo is looked up by this activity's component name, so the searchable
        // settings registered for it apply.
        searchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        searchView.setOnCloseListener(new StoriesSearchCollapseListener(searchMenuItem, searchView));
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int id = item.getItemId();

            if (id == android.R.id.home) {
                this.finish();
            }
        } catch (Exception ex) {
            BookWriterTools.logException(this, "BW.ActivityStoriesBase.onOptionsItemSelected", ex);
        }
        // The superclass result is returned even after finish, so the home item is not reported as
        // handled here.
        return super.onOptionsItemSelected(item);
    }
}
