/*
 * Finds the launcher activity as the system would, by resolving a MAIN/LAUNCHER intent restricted
 * to the app's own package. It then takes that activity through Robolectric's full
 * create-to-resume lifecycle and makes it visible. The main looper is drained repeatedly, with
 * real pauses between passes, so results posted from background threads reach the screen. Only
 * then is the view tree walked for texts and drawn into a bitmap. The shared stub server is
 * obtained first, so it is running before the activity is created.
 */
package com.torleren.bookwriter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torleren.bookwriter.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): runs the stub web service, launches the launcher activity as
 * Android does (manifest, MyApplication, theme, MAIN/LAUNCHER intent), lets it settle, prints the
 * screen's title and visible texts and saves target/start-screen.png.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        StubServer server = StubServer.shared();
        System.out.println("Stub web service: " + server.httpsBase() + " and " + server.httpBase());

        Context context = RuntimeEnvironment.getApplication();
        // If no activity in the package matches, resolveActivity returns null and the following
        // line throws.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // The resolved class name is set on the intent so the built activity receives an explicit
        // intent with the same action and category.
        launch.setClassName(context, info.activityInfo.name);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        // let the background tasks started at launch finish and post their results
        for (int i = 0; i < 30; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());

        View v = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the visible() step and
        // the w360dp-h640dp qualifiers.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File png = new File("target/start-screen.png");
        try (FileOutputStream o = new FileOutputStream(png))
        {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Recurses depth-first, skipping a hidden view together with its whole subtree, and prints
     * only non-empty texts.
     */
    private static void printTexts(View v)
    {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }
}
