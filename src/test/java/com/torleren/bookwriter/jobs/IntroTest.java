/*
 * Robolectric tests of the intro screen that the book list starts on a fresh install. Each test
 * launches ActivityBookList, follows it into ActivityIntro, and presses the NEXT and DONE buttons
 * by their labels. It then checks what reached the default preferences, the stub server's user
 * record or the screen. The second test seeds the preferences before launching, so only the pages
 * still due appear. The third test spoils the stored password, so the save on DONE fails and the
 * intro must stay open.
 */
package com.torleren.bookwriter.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.torleren.bookwriter.AppTestCase;
import com.torleren.bookwriter.activities.ActivityIntro;
import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro slides on the app's first start. */
public class IntroTest extends AppTestCase
{
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests read the keys "hideNSFW" and "showCookies" from the test application's default
     * preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theFirstStartShowsTheIntroAndSavesTheNsfwChoice() throws Exception
    {
        ActivityBookList list = launch();
        ActivityIntro intro = follow(list, ActivityIntro.class);
        assertTrue(intro.getIntent().getBooleanExtra(ActivityIntro.whatsNewExtra, false));
        assertTrue(intro.getIntent().getBooleanExtra(ActivityIntro.cookiesExtra, false));
        assertTrue(intro.getIntent().getBooleanExtra(ActivityIntro.nsfwExtra, false));
        // On a fresh start all three extras are true and the pager has 3 pages; with both
        // preferences preset, the second test sees only 1 page.
        assertEquals(3, pager(intro).getAdapter().getCount());
        WebView whatsNew = (WebView) intro.findViewById(R.id.webView);
        assertEquals("file:///android_asset/whatsnew.htm", shadowOf(whatsNew).getLastLoadedUrl());
        assertTrue(asset("whatsnew.htm").contains("What's new"));

        press(intro, "NEXT");
        assertTrue(texts(intro.getWindow().getDecorView()).contains(app.getString(R.string.intro_eu_privacy_detail)));
        press(intro, "NEXT");
        CheckBox hide = (CheckBox) intro.findViewById(R.id.sw_hide_nsfw);
        assertTrue(hide.isChecked());
        hide.setChecked(false);
        // The third test shows that a wrong password makes the save fail, so DONE is pressed only
        // once the app holds a password.
        waitFor(() -> MyApplication.getPassword(app) != null);
        press(intro, "DONE");

        waitFor(() -> intro.isFinishing());
        // Each default is the opposite of the expected value, so the assertion proves the key was
        // written: hideNSFW defaults to true and must read false, and showCookies defaults to
        // false and must read true.
        assertFalse(prefs.getBoolean("hideNSFW", true));
        assertTrue(prefs.getBoolean("showCookies", false));
        // The server keeps the choice on the user's HIDE_NSFW attribute as the string "false".
        assertEquals("false", server.getUser(MyApplication.getUserId(app)).attributes.get("HIDE_NSFW"));
    }

    @Test
    public void theIntroShowsOnlyWhatIsDue() throws Exception
    {
        // commit writes synchronously, so both values are in place before the book list starts.
        prefs.edit().putBoolean("hideNSFW", true).putBoolean("showCookies", true).commit();

        ActivityBookList list = launch();
        ActivityIntro intro = follow(list, ActivityIntro.class);
        assertEquals(1, pager(intro).getAdapter().getCount());
        press(intro, "DONE");
        assertTrue(intro.isFinishing());

        ActivityBookList again = launch();
        // The second launch starts no activity, so the intro is not shown again once it has
        // finished.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aRejectedSaveKeepsTheIntroOpen() throws Exception
    {
        BookWriterTools.getOrCreateUser(app);
        // Overwrites the password of the account that was just created, so the server rejects the
        // save on DONE.
        MyApplication.setPassword(app, "not the password");
        ActivityBookList list = launch();
        ActivityIntro intro = follow(list, ActivityIntro.class);
        press(intro, "NEXT");
        press(intro, "NEXT");

        press(intro, "DONE");

        String error = app.getString(R.string.error_saving_user_details) + " - " + app.getString(R.string.error_general);
        waitFor(() -> ShadowToast.showedToast(error));
        assertFalse(intro.isFinishing());
        // Neither side records a choice: the local setting stays unset and the server user has no
        // HIDE_NSFW attribute.
        assertTrue(MyApplication.isHideNsfwUnset(app));
        assertNull(server.getUser(MyApplication.getUserId(app)).attributes.get("HIDE_NSFW"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static ViewPager pager(ActivityIntro intro)
    {
        return findFirst(intro.getWindow().getDecorView(), ViewPager.class);
    }

    /** Presses the intro's button labelled {@code label}. */
    private static void press(ActivityIntro intro, String label)
    {
        ArrayList<View> views = new ArrayList<View>();
        // findViewsWithText matches the label as a case-insensitive substring of each view's text;
        // the first match is clicked, and get(0) throws when nothing matches.
        intro.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        // Runs what the click posted to the main looper before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String asset(String name) throws Exception
    {
        InputStream in = app.getAssets().open(name);
        try
        {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        finally
        {
            in.close();
        }
    }
}
