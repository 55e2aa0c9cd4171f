/*
 * Checks MivorioActivity's start-up and Up navigation on the app's own screens under Robolectric.
 * The launcher screen loads its local page and gets the app's window colour. The home screen
 * offers no Up, while the gallery shows Up and returns to the home screen with CLEAR_TOP. The
 * theme check and the navigation id are both read from the app's resources.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheHomePageWithItsContent() throws Exception {
        // The launcher screen is found through the package manager, from the manifest, rather than
        // by naming its class.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo;
        Activity home = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                launcher.setClassName(info.packageName, info.name)).setup().get();

        WebView page = home.findViewById(R.id.webView1);
        // The shadow's last loaded URL shows that the home screen's WebView opened its index page
        // from the assets.
        assertEquals("file:///android_asset/Custompage764027/index.html", shadowOf(page).getLastLoadedUrl());
        // The decor background is the window_color drawable that MivorioActivity.onCreate sets
        // when a screen does not handle its own colour.
        int windowColor = ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor();
        assertEquals(home.getResources().getColor(R.color.window_color), windowColor);
    }

    @Test
    public void upGoesToTheFirstParentThatIsNotTheScreenItself() {
        Custompage764027 home = Robolectric.buildActivity(Custompage764027.class).setup().get();
        // Without a usable parent the Up arrow is not shown, and the home item falls through to
        // the superclass and is not consumed.
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Gallery181739 grid = Robolectric.buildActivity(Gallery181739.class).setup().get();
        assertTrue((grid.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up returns true only when a parent class was found; the started intent is read back from
        // the shadow's record.
        assertTrue(grid.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(grid).getNextStartedActivity();
        assertEquals(Custompage764027.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(grid.isFinishing());
    }

    @Test
    public void themeAndNavigationIdComeFromTheAppsResources() {
        Gallery181739 grid = Robolectric.buildActivity(Gallery181739.class).setup().get();
        assertTrue(new MivorioActivity.ThemeChecker().isThemeEnabled(grid, "material"));
        assertFalse(new MivorioActivity.ThemeChecker().isThemeEnabled(grid, "holo"));
        // -1 means the gallery is not listed in activity_000_classes, while the home screen is its
        // first entry at index 0.
        assertEquals(-1, NavigationIdResolver.resolve(grid));
        assertEquals(0, NavigationIdResolver.resolve(Robolectric.buildActivity(Custompage764027.class).setup().get()));
        // Building screens and checking the theme starts no other screen.
        assertNull(shadowOf(grid).getNextStartedActivity());
    }
}
