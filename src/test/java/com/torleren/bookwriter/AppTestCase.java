package com.torleren.bookwriter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torleren.bookwriter.paid.ActivityBookList;
import com.torleren.bookwriter.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub web service runs (started before any app class reads its
 * URLs), activities are launched as Android launches them, and the helpers below wait for the
 * app's background threads and drive its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestCase
{
    protected static final StubServer server;

    static
    {
        try
        {
            server = StubServer.shared();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric gives each test a fresh database file and preferences, but the app keeps its
     * open database and its theme and filter settings in statics: drop them before each test.
     */
    @Before
    public void forgetAppStatics() throws Exception
    {
        for (String[] f : new String[][] { { "tools.BookDatabaseHelper", "instance" }, { "tools.MyApplication", "themeRes" },
                { "tools.MyApplication", "themeName" }, { "tools.MyApplication", "hideNsfwCache" } })
        {
            Field field = Class.forName("com.torleren.bookwriter." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The launcher activity, created, started, resumed and visible. */
    protected static ActivityBookList launch()
    {
        return Robolectric.buildActivity(ActivityBookList.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
    }

    /**
     * Starts the activity that {@code from} started next, with the intent it used. The intro that
     * the book list opens on a first start is passed over unless it is the one expected.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent().getClassName().endsWith(".ActivityIntro") && !expected.getSimpleName().equals("ActivityIntro"))
            next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(expected, next).setup().visible().get();
    }

    /** Runs posted work until {@code done} holds, letting background threads finish (10 s at most). */
    protected static void waitFor(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Lets background threads run and their results reach the UI. */
    protected static void settle() throws Exception
    {
        for (int i = 0; i < 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog))
            throw new AssertionError("no alert dialog showing: " + d);
        return (AlertDialog) d;
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    protected static void answerDialog(String text)
    {
        AlertDialog d = latestDialog();
        EditText field = findFirst(d.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pressDialogButton(int which)
    {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest list dialog. */
    protected static void pickDialogItem(int position)
    {
        ListView list = latestDialog().getListView();
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestToast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether a toast with this text was shown (background tasks may have shown others since). */
    protected static boolean toastShown(String text)
    {
        return ShadowToast.showedToast(text);
    }

    protected static <V extends View> V findFirst(View root, Class<V> type)
    {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                V v = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** The texts of the visible text views under {@code root}. */
    protected static List<String> texts(View root)
    {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out)
    {
        if (!v.isShown())
            return;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
