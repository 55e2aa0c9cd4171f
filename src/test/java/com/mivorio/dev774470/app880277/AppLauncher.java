/*
 * Builds one screen under Robolectric with native graphics and reports on it. start picks the
 * activity class, sets the activity up and pumps the main looper so background work lands. It then
 * walks the view tree with describe and draws the decor view into a bitmap.
 */
package com.mivorio.dev774470.app880277;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: starts the app as Android does, under Robolectric. It opens the
 * manifest's launcher activity (or the screen named by -Dscreen=<activity class>), lets it
 * settle, prints its title and what it loaded, and saves a PNG of its window to target/.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // An absent or empty screen property means the manifest's launcher activity is used.
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The first activity in this package that answers MAIN with LAUNCHER is taken; an
            // empty result makes get(0) throw.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            screen = info.activityInfo.name;
            // setClassName makes the intent explicit while it keeps ACTION_MAIN and
            // CATEGORY_LAUNCHER.
            intent = launcher.setClassName(info.activityInfo.packageName, screen);
        } else {
            // A named screen gets a plain explicit intent; Class.forName throws if the name is not
            // on the class path.
            intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(screen));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(screen);
        // setup() runs create, start, postCreate, resume and visible, so the window is laid out
        // before it is read or drawn.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

        // Lets the worker threads (thumbnails, Glide) finish and their results reach the screen.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            // The real sleep gives worker threads time to post, and idleFor then runs what they
            // posted. Each round moves the looper clock 100 ms, so 20 rounds come to about 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }

        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        describe(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The size comes from the layout that setup() ran; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the simple class name, so a.b.Gallery181739 gives target/Gallery181739.png; the
        // target directory must already exist.
        File png = new File("target", screen.substring(screen.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    // Prints what the screen's content views loaded.
    private static void describe(View view) {
        // Each view matches at most one kind. For a list, the shown count is only the item views
        // that are laid out, which can be fewer than the adapter holds.
        if (view instanceof WebView)
            System.out.println("Loaded page: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null)
            System.out.println("Loaded items: " + ((RecyclerView) view).getAdapter().getItemCount()
                    + " (" + ((RecyclerView) view).getChildCount() + " shown)");
        else if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null)
            System.out.println("Loaded pages: " + ((ViewPager) view).getAdapter().getCount()
                    + ", showing page " + (((ViewPager) view).getCurrentItem() + 1));
        // Children are visited depth first, so nested WebViews, lists and pagers anywhere in the
        // window are reported too.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i));
    }
}
