/*
 * Exercises browsing other authors' stories: the explore tab's lists, the per-type and search
 * lists with their language, category and tag filters, the overview dialog, the reader's chapter
 * navigation and saved position, adding to and removing from the bookshelf, and reporting a story.
 * storyBy publishes each story as a fresh author through PublishTest, deletes the author's local
 * book and signs the reader account made in @Before back in, so every test looks at the content as
 * "me". Lists are read as plain text through shown() and texts(), and tests enter from the
 * launcher through exploreWith or search. PlatformSearchables is installed with @Config so the
 * launcher's search view can resolve the searchable metadata of its activities.
 */
package com.torleren.bookwriter.jobs;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.fragments.StoryType;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.Chapter;
import com.torleren.bookwriter.model2.WebInterface;
import com.torleren.bookwriter.paid.ActivityAuthorStories;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.ActivityStories;
import com.torleren.bookwriter.paid.ActivityStoriesSearch;
import com.torleren.bookwriter.paid.ActivityStory;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.stub.StubServer;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * More stories of a type, search, filters and tags, the overview dialog, reading, the bookshelf,
 * reporting. Stories are published by other accounts, then "me" signs in.
 */
@Config(shadows = StoriesTest.PlatformSearchables.class)
public class StoriesTest extends AppTestCase
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new account for each test: index 0 is the user id, 1 the password and 2 the display name,
     * as the assertions read them.
     */
    private String[] me;

    @Before
    public void signInAsAReader()
    {
        // A new reader per test means the bookshelf and server subscriptions begin empty for every
        // test.
        me = PublishTest.newAuthor(app, "Reader " + System.nanoTime());
    }

    @Test
    public void viewMoreOpensTheStoriesOfThatType() throws Exception
    {
        String title = "Unrated Dawn " + System.nanoTime();
        storyBy("Dawn Writer", title, "FN", "EN", "sea|night");
        ActivityBookList list = exploreWith(title);

        explore(list).getView().findViewById(R.id.btn_view_more_latest).performClick();
        ActivityStories latest = follow(list, ActivityStories.class);
        // -1 as the default makes a missing STORYTYPE extra fail the comparison instead of passing
        // by chance.
        assertEquals(StoryType.Latest.value, latest.getIntent().getIntExtra("STORYTYPE", -1));
        waitFor(() -> shown(latest).contains(title));

        explore(list).getView().findViewById(R.id.btn_view_more_top).performClick();
        ActivityStories top = follow(list, ActivityStories.class);
        // The test waits for loading to finish first; otherwise the title would also be absent
        // simply because the top list had not loaded yet.
        waitFor(() -> top.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // A story with no ratings shows among the latest stories but not among the top ones.
        assertFalse(shown(top).contains(title));
    }

    @Test
    public void aCardsCategoryOpensThatCategory() throws Exception
    {
        // The two stories differ only in category (FN against HO), so the category list must show
        // one and leave out the other.
        String horror = "Dark Moor " + System.nanoTime(), fantasy = "Bright Moor " + System.nanoTime();
        storyBy("Moor Writer", fantasy, "FN", "EN", "sea|night");
        storyBy("Moor Writer", horror, "HO", "EN", "sea|night");
        ActivityBookList list = exploreWith(horror);

        storyCell(explore(list).getView().findViewById(R.id.rv_latest), horror).findViewById(R.id.btnCategory).performClick();

        ActivityStories stories = follow(list, ActivityStories.class);
        // The card passes its story's category code as the CATEGORY extra.
        assertEquals("HO", stories.getIntent().getStringExtra("CATEGORY"));
        waitFor(() -> shown(stories).contains(horror));
        assertFalse(shown(stories).contains(fantasy));
    }

    @Test
    public void searchFindsStoriesAndAuthors() throws Exception
    {
        String word = "Quillon" + System.nanoTime();
        // The author's name contains the search word, so the search also finds this author as a
        // user.
        String[] author = PublishTest.newAuthor(app, word + " Penman");
        String title = "The " + word + " Letters";
        Book book = PublishTest.writeBook(app, title, "One", "Ink.");
        PublishTest.publish(app, book.bookId);
        Book adult = PublishTest.writeBook(app, "The " + word + " Nights", "One", "Ink.");
        // Age rating 18 marks the second story as adult; it is saved locally before publishing so
        // the published story carries it.
        adult.ageRating = 18;
        BookDatabaseHelper.getInstance(app).updateBook(adult, true);
        PublishTest.publish(app, adult.bookId);
        PublishTest.signIn(app, me);
        // commit() writes the preference synchronously, and reloadHideNsfw makes the app pick up
        // the new value before the search runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hideNSFW", true).commit();
        MyApplication.reloadHideNsfw(app);

        // Searching in lower case for a mixed-case word checks that matching ignores case.
        ActivityStoriesSearch found = search(word.toLowerCase());

        waitFor(() -> shown(found).contains(title));
        assertFalse(shown(found).contains(adult.name));
        // The action bar title is the query as typed.
        assertEquals(word.toLowerCase(), found.getSupportActionBar().getTitle());
        // The author's name appears twice: once under the found story and once as the user found
        // by name.
        assertEquals("the story's author and the user found", 2, Collections.frequency(shown(found), author[2]));
    }

    @Test
    public void aSearchOfTwoLettersFindsNothing() throws Exception
    {
        // The query trims to two letters ("ab"), too short to search, so nothing is fetched.
        ActivityStoriesSearch found = search(" ab ");
        // settle rather than waitFor, because nothing is expected to appear for a predicate to
        // wait on.
        settle();
        assertEquals(View.GONE, found.findViewById(R.id.progressBar).getVisibility());
        assertTrue(shown(found).isEmpty());
    }

    @Test
    public void filtersOfTheStoriesListApplyEachToItsOwnField() throws Exception
    {
        String english = "Moss Path " + System.nanoTime(), german = "Moosweg " + System.nanoTime();
        // A unique tag carried only by the English story, so choosing it must leave out the German
        // one.
        String tag = "moss" + System.nanoTime();
        storyBy("Moss Writer", english, "FN", "EN", "sea|" + tag);
        storyBy("Moss Writer", german, "HO", "DE", "moor");
        ActivityBookList list = exploreWith(german);
        explore(list).getView().findViewById(R.id.btn_view_more_latest).performClick();
        ActivityStories stories = follow(list, ActivityStories.class);
        waitFor(() -> shown(stories).containsAll(Arrays.asList(english, german)));
        // Opens the drawer that holds the language and category spinners and the tag row.
        stories.findViewById(R.id.btnFilters).performClick();

        select(stories, R.id.spLanguage, "Deutsch");
        waitFor(() -> shown(stories).contains(german) && !shown(stories).contains(english));
        // Each filter is reset to "None" before the next is set, so each result shows the effect
        // of one field only.
        select(stories, R.id.spLanguage, "None");
        // "Fantasy" is expected to match the FN category of the English story and not the HO of
        // the German one.
        select(stories, R.id.spCategory, "Fantasy");
        waitFor(() -> shown(stories).contains(english) && !shown(stories).contains(german));
        select(stories, R.id.spCategory, "None");
        waitFor(() -> shown(stories).contains(german));

        chooseTag(stories, tag);
        waitFor(() -> shown(stories).contains(english) && !shown(stories).contains(german));
        // Tag buttons show the tag in upper case; clicking the button removes that tag filter.
        tagButton(stories, tag.toUpperCase()).performClick();
        waitFor(() -> shown(stories).contains(german));
        // After removal the tag's button is gone from the tag row.
        assertFalse(texts(stories.findViewById(R.id.rlTags)).contains(tag.toUpperCase()));
    }

    @Test
    public void filtersOfASearchApplyEachToItsOwnField() throws Exception
    {
        String word = "Lichen" + System.nanoTime();
        String english = word + " Trail", german = word + " Pfad";
        String tag = "lichen" + System.nanoTime();
        storyBy("Lichen Writer", english, "FN", "EN", "sea|" + tag);
        storyBy("Lichen Writer", german, "HO", "DE", "moor");
        // Both titles contain the unique word, so the search returns both before any filter is
        // applied.
        ActivityStoriesSearch found = search(word);
        waitFor(() -> shown(found).containsAll(Arrays.asList(english, german)));
        found.findViewById(R.id.btnFilters).performClick();

        // The same order of filter steps as on the stories list, run here on the search results
        // screen.
        select(found, R.id.spLanguage, "Deutsch");
        waitFor(() -> shown(found).contains(german) && !shown(found).contains(english));
        select(found, R.id.spLanguage, "None");
        select(found, R.id.spCategory, "Fantasy");
        waitFor(() -> shown(found).contains(english) && !shown(found).contains(german));
        select(found, R.id.spCategory, "None");
        waitFor(() -> shown(found).contains(german));

        chooseTag(found, tag);
        waitFor(() -> shown(found).contains(english) && !shown(found).contains(german));
        tagButton(found, tag.toUpperCase()).performClick();
        waitFor(() -> shown(found).contains(german));
    }

    @Test
    public void theOverviewShowsTheStoryWithItsTagsAndOpensIt() throws Exception
    {
        String title = "Glass Bay " + System.nanoTime();
        String[] author = storyBy("Bay Writer", title, "FN", "EN", "sea|night");
        ActivityBookList list = exploreWith(title);

        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).performClick();

        // The overview is the latest dialog shown after the card was clicked.
        View overview = latestDialog().getWindow().getDecorView();
        // Tags arrive after the dialog shows, so the test waits for both from the "sea|night" tag
        // string to appear.
        waitFor(() -> texts(overview.findViewById(R.id.tags)).containsAll(Arrays.asList("sea", "night")));
        // The title, the author's display name and "About " plus the title must all show in the
        // dialog.
        assertTrue(texts(overview).containsAll(Arrays.asList(title, author[2], "About " + title)));
        // The positive button opens the story in the reader with the author's id as USER_ID.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityStory.class.getName(), opened.getComponent().getClassName());
        assertEquals(author[0], opened.getStringExtra("USER_ID"));
    }

    @Test
    public void readAStoryChapterByChapterAndComeBackToTheSamePlace() throws Exception
    {
        String title = "Three Bells " + System.nanoTime();
        // Chapters are given as name and text pairs, giving three chapters here.
        String[] author = storyBy("Bell Writer", title, "FN", "EN", "sea|night",
                "First Bell", "It rang once.", "Second Bell", "It rang twice.", "Third Bell", "It rang thrice.");
        ActivityBookList list = exploreWith(title);
        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The reader is started for a result; its intent is reused to build the reader directly.
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        String storyId = opened.getStringExtra("STORY_ID");

        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, opened).setup().visible().get();
        waitFor(() -> "It rang once.".equals(page(story)));
        assertEquals(title, story.getTitle().toString());
        assertEquals(app.getString(R.string.by) + " " + author[2], story.getSupportActionBar().getSubtitle());
        assertEquals(author[2], ((TextView) story.findViewById(R.id.user_name)).getText().toString());
        // Previous is disabled on the first chapter.
        assertFalse(story.findViewById(R.id.btnPrev).isEnabled());

        story.findViewById(R.id.btnNext).performClick();
        assertEquals("It rang twice.", page(story));
        assertEquals("Second Bell", ((TextView) story.findViewById(R.id.txtChapterName)).getText().toString());
        // Moving on with Next saves the position locally as "1|0" once the second chapter is
        // showing.
        assertEquals("1|0", BookDatabaseHelper.getInstance(app).getStory(storyId).readPosition);

        ListView drawer = (ListView) story.findViewById(R.id.left_drawer);
        // The shadow list has to populate its items before the count and the item click below can
        // work.
        shadowOf(drawer).populateItems();
        assertEquals(3, drawer.getCount());
        // Position 2 is the third chapter, the last one, so Next turns disabled.
        shadowOf(drawer).performItemClick(2);
        assertEquals("It rang thrice.", page(story));
        assertFalse(story.findViewById(R.id.btnNext).isEnabled());

        story.findViewById(R.id.rl_user_profile).performClick();
        Intent authorPage = shadowOf(story).getNextStartedActivity();
        assertEquals(ActivityAuthorStories.class.getName(), authorPage.getComponent().getClassName());
        assertEquals(author[0], authorPage.getStringExtra("USER_ID"));
        assertEquals(author[2], authorPage.getStringExtra("USER_NAME"));

        // With the story deleted from the server, reopening must rely on the local copy.
        WebInterface.storyDelete(app, author[0], author[1], storyId);
        ActivityStory again = Robolectric.buildActivity(ActivityStory.class, opened).setup().visible().get();
        // Reopening shows the second chapter, the position saved after Next, not the third reached
        // through the drawer.
        waitFor(() -> "It rang twice.".equals(page(again)));
    }

    @Test
    public void aNewerVersionOfAStoryOnTheBookshelfIsMarkedAndOpenedInPlace() throws Exception
    {
        String[] author = PublishTest.newAuthor(app, "Reviser " + System.nanoTime());
        Book book = PublishTest.writeBook(app, "Second Draft " + System.nanoTime(), "Start", "Draft one.", "End", "The end.");
        String storyId = PublishTest.publish(app, book.bookId);
        PublishTest.signIn(app, me);
        ActivityStory first = Robolectric.buildActivity(ActivityStory.class, new Intent(app, ActivityStory.class)
                .putExtra("STORY_ID", storyId).putExtra("USER_ID", author[0])).setup().visible().get();
        // Me reads version one and moves past its first chapter, which stores the story and a
        // position locally.
        waitFor(() -> "Draft one.".equals(page(first)));
        first.findViewById(R.id.btnNext).performClick();
        first.finish();
        // Back as the author, the first chapter is edited and the book republished as version two.
        PublishTest.signIn(app, author);
        Chapter start = BookDatabaseHelper.getInstance(app).getChapters(book.bookId).get(0);
        start.setScript("Draft two.");
        BookDatabaseHelper.getInstance(app).saveChapter(start);
        PublishTest.publish(app, book.bookId);
        waitFor(() -> server.getStory(storyId).version == 2);
        // The author's local book is removed so that me's launcher lists only the shelved story.
        BookDatabaseHelper.getInstance(app).destroyBook(book.bookId);
        PublishTest.signIn(app, me);

        ActivityBookList list = launch();
        settle();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        // The shelf card's new-version marker shows once the launcher has compared the local
        // version with the server's.
        waitFor(() -> storyCell(explore(list).getView().findViewById(R.id.rv_mybookshelf), book.name).findViewById(R.id.txtNewVersion).isShown());
        storyCell(explore(list).getView().findViewById(R.id.rv_mybookshelf), book.name).performClick();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        // The opening intent carries the flag that tells the reader an update is available.
        assertTrue(opened.getBooleanExtra("UPDATE_AVAILABLE_ID", false));
        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, opened).setup().visible().get();

        // The reader opens on the last chapter, the saved position, and the local story version
        // becomes 2.
        waitFor(() -> "The end.".equals(page(story)));
        assertEquals(2, BookDatabaseHelper.getInstance(app).getStory(storyId).version);
        story.findViewById(R.id.btnPrev).performClick();
        // Going back shows the republished text of the first chapter.
        assertEquals("Draft two.", page(story));
    }

    @Test
    public void aStoryGoneFromTheServerCannotBeRead() throws Exception
    {
        // An id no story on the server has, so loading must fail with the no-data error toast.
        Robolectric.buildActivity(ActivityStory.class, new Intent(app, ActivityStory.class)
                .putExtra("STORY_ID", "no-such-story-" + System.nanoTime()).putExtra("USER_ID", me[0])).setup().visible();

        waitFor(() -> toastShown(app.getString(R.string.error_getting_story) + " - " + app.getString(R.string.error_nodata)));
    }

    @Test
    public void addAndRemoveFromTheBookshelfOnExplore() throws Exception
    {
        String title = "Shelf Life " + System.nanoTime();
        storyBy("Shelf Writer", title, "FN", "EN", "sea|night");
        ActivityBookList list = exploreWith(title);
        String storyId = storyIdOf(title);

        // Subscribing from the latest list adds the story to the shelf, on the server and in the
        // local database.
        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).findViewById(R.id.subscribe).performClick();
        waitFor(() -> texts(explore(list).getView().findViewById(R.id.rv_mybookshelf)).contains(title));
        assertTrue(server.isSubscribed(me[0], storyId));
        assertEquals(title, BookDatabaseHelper.getInstance(app).getStory(storyId).title);

        // The same button on the shelf card unsubscribes, removing the story from the server, the
        // local database and the shelf.
        storyCell(explore(list).getView().findViewById(R.id.rv_mybookshelf), title).findViewById(R.id.subscribe).performClick();
        waitFor(() -> toastShown(app.getString(R.string.story_unsubscribed)));
        assertFalse(server.isSubscribed(me[0], storyId));
        assertNull(BookDatabaseHelper.getInstance(app).getStory(storyId));
        waitFor(() -> !texts(explore(list).getView().findViewById(R.id.rv_mybookshelf)).contains(title));

        storyCell(explore(list).getView().findViewById(R.id.rv_latest), title).findViewById(R.id.subscribe).performClick();
        waitFor(() -> texts(explore(list).getView().findViewById(R.id.rv_mybookshelf)).contains(title));
        // The shelf card's context menu is a second way to unsubscribe, with the same effects.
        PublishTest.pickContextItem(storyCell(explore(list).getView().findViewById(R.id.rv_mybookshelf), title), app.getString(R.string.action_unsubscribe));
        waitFor(() -> !texts(explore(list).getView().findViewById(R.id.rv_mybookshelf)).contains(title));
        assertFalse(server.isSubscribed(me[0], storyId));
        assertNull(BookDatabaseHelper.getInstance(app).getStory(storyId));
    }

    @Test
    public void addAndRemoveFromTheBookshelfOnTheStoriesList() throws Exception
    {
        String title = "Long Shelf " + System.nanoTime();
        storyBy("Shelf Writer", title, "FN", "EN", "sea|night");
        ActivityBookList list = exploreWith(title);
        String storyId = storyIdOf(title);
        explore(list).getView().findViewById(R.id.btn_view_more_latest).performClick();
        ActivityStories stories = follow(list, ActivityStories.class);
        waitFor(() -> shown(stories).contains(title));

        // The subscribe button in the stories list toggles: the first click subscribes, the second
        // unsubscribes.
        storyCell(stories.getWindow().getDecorView(), title).findViewById(R.id.subscribe).performClick();
        waitFor(() -> toastShown(app.getString(R.string.story_subscribed)));
        assertTrue(server.isSubscribed(me[0], storyId));
        assertEquals(title, BookDatabaseHelper.getInstance(app).getStory(storyId).title);

        storyCell(stories.getWindow().getDecorView(), title).findViewById(R.id.subscribe).performClick();
        waitFor(() -> toastShown(app.getString(R.string.story_unsubscribed)));
        assertFalse(server.isSubscribed(me[0], storyId));
        assertNull(BookDatabaseHelper.getInstance(app).getStory(storyId));
    }

    @Test
    public void addToTheBookshelfFromASearch() throws Exception
    {
        String word = "Bracken" + System.nanoTime();
        String title = word + " Hollow";
        storyBy("Bracken Writer", title, "FN", "EN", "sea|night");
        String storyId = storyIdOf(title);
        ActivityStoriesSearch found = search(word);
        waitFor(() -> shown(found).contains(title));

        // Subscribing from a search result stores the story locally with its title.
        storyCell(found.getWindow().getDecorView(), title).findViewById(R.id.subscribe).performClick();

        waitFor(() -> toastShown(app.getString(R.string.story_subscribed)));
        assertTrue(server.isSubscribed(me[0], storyId));
        assertEquals(title, BookDatabaseHelper.getInstance(app).getStory(storyId).title);
    }

    @Test
    public void addToTheBookshelfFromAnAuthorsPage() throws Exception
    {
        String title = "Own Words " + System.nanoTime();
        String[] author = storyBy("Page Writer", title, "FN", "EN", "sea|night");
        String storyId = storyIdOf(title);
        // The author's page is opened directly with the id and name extras that the review header
        // and the reader pass.
        ActivityAuthorStories page = Robolectric.buildActivity(ActivityAuthorStories.class, new Intent(app, ActivityAuthorStories.class)
                .putExtra("USER_ID", author[0]).putExtra("USER_NAME", author[2])).setup().visible().get();
        waitFor(() -> texts(page.getWindow().getDecorView()).contains(title));

        storyCell(page.getWindow().getDecorView(), title).findViewById(R.id.subscribe).performClick();
        waitFor(() -> toastShown(app.getString(R.string.story_subscribed)));
        assertTrue(server.isSubscribed(me[0], storyId));
        assertEquals(title, BookDatabaseHelper.getInstance(app).getStory(storyId).title);
    }

    @Test
    public void reportAStoryWithAReasonAndItsDetail() throws Exception
    {
        String title = "Borrowed Lines " + System.nanoTime();
        storyBy("Copy Writer", title, "FN", "EN", "sea|night");
        String storyId = storyIdOf(title);
        ActivityStory story = Robolectric.buildActivity(ActivityStory.class, new Intent(app, ActivityStory.class)
                .putExtra("STORY_ID", storyId)).setup().visible().get();
        // Waits until the reader has stored the story locally, which shows that it finished
        // loading.
        waitFor(() -> BookDatabaseHelper.getInstance(app).getStory(storyId) != null);
        // The report count before acting, so the new report can be found at this index and a
        // rejected attempt shown to add none.
        int reports = server.getReports().size();

        shadowOf(story).clickMenuItem(R.id.action_story_report);
        pickDialogItem(2);
        // A detail of spaces only is rejected with a toast, and no report reaches the server.
        answerDialog("   ");
        assertTrue(toastShown(app.getString(R.string.please_enter_a_reason)));
        assertEquals(reports, server.getReports().size());
        answerDialog("Copied from a newspaper");

        waitFor(() -> toastShown(app.getString(R.string.book_reported)));
        JSONObject report = server.getReports().get(reports);
        assertEquals(storyId, report.getString("StoryID"));
        assertEquals(me[0], report.getString("UserID"));
        // The server records the reason as the index picked in the dialog, as the string "2".
        assertEquals("2", report.getString("Reason"));
        assertEquals("Copied from a newspaper", report.getString("ReasonDetail"));
    }

    /** Publishes a book as a new author named {@code name} (plus a unique number), then signs "me" back in; returns that author. */
    private String[] storyBy(String name, String title, String category, String language, String tags, String... chapters) throws Exception
    {
        String[] author = PublishTest.newAuthor(app, name + " " + System.nanoTime());
        // With no chapters given, the book gets a single default chapter.
        Book book = PublishTest.writeBook(app, title, chapters.length > 0 ? chapters : new String[] {"One", "Once upon a time."});
        book.category = category;
        book.language = language;
        book.tags = tags;
        // Category, language and tags are saved locally before publishing, so the published story
        // carries them.
        BookDatabaseHelper.getInstance(app).updateBook(book, true);
        PublishTest.publish(app, book.bookId);
        // The local copy is destroyed so the reader's database holds no book of this author when
        // me signs back in.
        BookDatabaseHelper.getInstance(app).destroyBook(book.bookId);
        PublishTest.signIn(app, me);
        return author;
    }

    private String storyIdOf(String title)
    {
        // The first server story with this exact title gives its id; titles carry nanoTime
        // suffixes so they do not repeat.
        for (StubServer.Story s : server.getStories())
            if (s.title.equals(title))
                return s.id;
        throw new AssertionError("no story " + title);
    }

    /** The launcher, once its latest stories show {@code title}. */
    private ActivityBookList exploreWith(String title) throws Exception
    {
        ActivityBookList list = launch();
        waitFor(() -> texts(explore(list).getView().findViewById(R.id.rv_latest)).contains(title));
        return list;
    }

    /** Searches from the launcher's search view, as a user types a query and submits it. */
    private ActivityStoriesSearch search(String query) throws Exception
    {
        ActivityBookList list = launch();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        settle();
        Toolbar bar = findFirst(list.getWindow().getDecorView(), Toolbar.class);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        return follow(list, ActivityStoriesSearch.class);
    }

    /** The story titles (and user names) in the stories list of {@code activity}. */
    private static List<String> shown(Activity activity)
    {
        // Read from the list whose id is android.R.id.list, so it includes the user names shown
        // among the results.
        return texts(activity.findViewById(android.R.id.list));
    }

    private static String page(ActivityStory story)
    {
        // In the reader the chapter text view uses the id android.R.id.list.
        return ((TextView) story.findViewById(android.R.id.list)).getText().toString();
    }

    /** Picks the entry shown as {@code label} in the drawer spinner {@code id}. */
    private static void select(Activity activity, int id, String label) throws Exception
    {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // Entries are matched by the label they show; setting the selection fires the filter,
        // which settle lets run.
        for (int i = 0; i < spinner.getCount(); i++)
            if (label.equals(spinner.getItemAtPosition(i).toString()))
            {
                spinner.setSelection(i);
                settle();
                return;
            }
        throw new AssertionError("no " + label);
    }

    /** The drawer's "+" button, then {@code tag} in the popular tags. */
    private static void chooseTag(Activity activity, String tag) throws Exception
    {
        // The "+" tag button opens the tag chooser fragment, whose list loads asynchronously.
        tagButton(activity, "+").performClick();
        settle();
        // Polls until the chooser is added, has a view and its list has an adapter.
        waitFor(() -> tagList(activity) != null && tagList(activity).getAdapter() != null);
        ListView tags = tagList(activity);
        for (int i = 0; i < tags.getCount(); i++)
            if (tags.getItemAtPosition(i).toString().startsWith(tag + " ("))
            {
                shadowOf(tags).performItemClick(i);
                settle();
                return;
            }
        throw new AssertionError("tag " + tag + " not offered");
    }

    private static ListView tagList(Activity activity)
    {
        Fragment chooser = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("fragment_choose_tag");
        // Null while the chooser is not added or has no view yet, which the polling in chooseTag
        // relies on.
        return chooser == null || chooser.getView() == null ? null : (ListView) chooser.getView().findViewById(android.R.id.list);
    }

    private static View tagButton(Activity activity, String text)
    {
        ArrayList<View> views = new ArrayList<View>();
        // Collects the views in the tag row whose text matches; the first one is returned, and an
        // empty result throws.
        activity.findViewById(R.id.rlTags).findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    /**
     * The platform's search registry, which Robolectric leaves out: an activity's own searchable
     * XML, or else that of its default searchable.
     */
    @Implements(SearchManager.class)
    public static class PlatformSearchables
    {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception
        {
            Context c = RuntimeEnvironment.getApplication();
            PackageManager pm = c.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            ComponentName searchable = component;
            // If the activity declares no searchable XML of its own, the class named in its
            // default_searchable metadata is resolved within the app's package and its metadata
            // used instead.
            if (!info.metaData.containsKey("android.app.searchable"))
            {
                searchable = new ComponentName(c.getPackageName(), info.metaData.getString("android.app.default_searchable"));
                info = pm.getActivityInfo(searchable, PackageManager.GET_META_DATA);
            }
            // SearchableInfo's parser is not public, so it is reached through reflection and
            // called statically with the searchable XML resource from the metadata.
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            parse.setAccessible(true);
            return (SearchableInfo) parse.invoke(null, c, c.getResources().getXml(info.metaData.getInt("android.app.searchable")), searchable);
        }
    }
}
