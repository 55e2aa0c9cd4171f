/*
 * Tests the Custompage764027 activity, which shows an asset page in a WebView, by building it with
 * setup() and running the main looper. Links are followed by calling the WebViewClient's
 * shouldOverrideUrlLoading directly, and the activities this starts are read back one by one from
 * the activity's shadow. The tests cover the loaded page, saved state, link schemes, in-app links,
 * the about:blank replay, refresh, the back key, downloads, geolocation and the storage quota.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    /**
     * The page loaded when the intent carries no NAVIGATION_PAGE extra.
     */
    private static final String HOME = "file:///android_asset/Custompage764027/index.html";

    private ActivityController<Custompage764027> controller;
    private Custompage764027 activity;
    private WebView webView;

    @Before
    public void setUp() {
        start(new Intent(RuntimeEnvironment.getApplication(), Custompage764027.class));
    }

    /**
     * Used by setUp and again by tests that need another intent; it replaces controller, activity
     * and webView.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Custompage764027.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    // Follows a link as the page would; true when the page does not load it itself.
    private boolean follow(String url) {
        return client().shouldOverrideUrlLoading(webView, url);
    }

    // The page history as the WebView keeps it once a link to a second page was followed.
    private void visitSecondPage() {
        // Leaves the second page current with HOME behind it, so the WebView can go back.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage764027/second.html");
    }

    private Intent nextStarted() {
        // Null once every started activity has been taken.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadsItsConfiguredPageWithTitle() {
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.Custompage764027_activity_title), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void navigationPageExtraLoadsThatAssetPage() {
        start(new Intent(RuntimeEnvironment.getApplication(), Custompage764027.class)
                .putExtra("com.mivorio.dev774470.app880277.NAVIGATION_PAGE", "/about.html"));
        // The extra is appended to the page's asset folder, e.g. "/about.html" gives
        // .../Custompage764027/about.html.
        assertEquals("file:///android_asset/Custompage764027/about.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void recreatedPageRestoresItsStateInsteadOfLoadingAgain() {
        Bundle state = new Bundle();
        // The state is saved while the second page is current; the activity rebuilt from it shows
        // that page, not HOME, and can still go back.
        visitSecondPage();
        controller.saveInstanceState(state);
        assertNotNull(state.getBundle("android:viewHierarchyState"));
        ActivityController<Custompage764027> again = Robolectric.buildActivity(Custompage764027.class).setup(state);
        WebView restored = again.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage764027/second.html", shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void schemesGoToTheirApps() {
        // tel: becomes ACTION_DIAL with the number as its scheme-specific part.
        assertTrue(follow("tel:+15550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        // The body parameter is taken off the address and decoded into sms_body, so the intent is
        // SENDTO "sms:5550100" with body "Om Namah".
        assertTrue(follow("sms:5550100?body=Om%20Namah"));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getDataString());
        assertEquals("Om Namah", sms.getStringExtra("sms_body"));

        // These schemes go out unchanged as ACTION_VIEW of the same address.
        String[] viewed = { "mailto:contact@example.com", "geo:25.3,83.0", "market://details?id=x", "vnd.youtube:abc" };
        for (String url : viewed) {
            assertTrue(follow(url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // An https link is left to the WebView, so nothing is started.
        assertFalse(follow("https://www.example.com/"));
        assertNull(nextStarted());
    }

    @Test
    public void aLinkNoAppTakesShowsItsToast() {
        // With activity checks on, a start that no app resolves fails, so each link shows the
        // toast for its kind: dialer, map, or a generic one for smsto.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow("tel:+15550100");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        follow("geo:25.3,83.0");
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        follow("smsto:5550100");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppLinksOpenTheScreenTheyName() {
        // The host of a mivorio: link names the screen class; an unknown name starts nothing and
        // shows failed_to_open_url with the whole link.
        assertTrue(follow("mivorio://Gallery181739"));
        assertEquals(Gallery181739.class.getName(), nextStarted().getComponent().getClassName());

        assertTrue(follow("mivorio://NoSuchScreen"));
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBlankPageReplaysTheLastLink() {
        follow("tel:+15550100");
        // Takes the first dial intent off the queue, so the next check sees only the replayed one.
        nextStarted();
        // about:blank starts the last external link again; after an https link it loads that
        // address in the WebView instead.
        assertTrue(follow("about:blank"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

        follow("https://www.example.com/");
        follow("about:blank");
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileAPageLoads() {
        // The refresh item shows its expanded progress view from onPageStarted until
        // onPageFinished, and selecting it reloads the WebView once.
        MenuItem refresh = activity.refreshMenuItem;
        client().onPageStarted(webView, HOME, null);
        assertTrue(refresh.isActionViewExpanded());
        client().onPageFinished(webView, HOME);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        visitSecondPage();
        // With history, the back key goes back one page and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDownloadGoesToAnAppForItsTypeElseToTheBrowser() {
        String url = "https://www.example.com/chalisa.pdf";
        // A download with a MIME type first goes to an app for that type, as a VIEW intent with
        // both type and address.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);
        Intent viewer = nextStarted();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // With only a browser installed, the type finds no app and the address goes to the browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 10);
        Intent opened = nextStarted();
        assertNull(opened.getType());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void geolocationIsRefusedWhileLocationIsOff() {
        List<Object> answers = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        // Location is never enabled here, so the prompt is answered at once with allow and retain
        // both false.
        assertEquals("[https://a.example false false]", answers.toString());
    }

    @Test
    public void aLocationPermissionResultAnswersTheWaitingPageOnce() throws Exception {
        // Sets the private flag by reflection so the prompt asks for permission, with request code
        // 1, instead of refusing.
        java.lang.reflect.Field enabled = Custompage764027.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(activity, true);
        List<Object> answers = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example",
                (origin, allow, retain) -> answers.add(allow));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Both results are 0 (PackageManager.PERMISSION_GRANTED); the first answers the waiting
        // page with true, and the second finds nothing left to answer.
        int[] granted = { 0, 0 };
        activity.onRequestPermissionsResult(1, new String[] { "a", "b" }, granted);
        activity.onRequestPermissionsResult(1, new String[] { "a", "b" }, granted);
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void webStorageQuotaDoubles() {
        long[] quota = new long[1];
        // The new quota is twice the estimated database size: 5242880 gives 10485760.
        shadowOf(webView).getWebChromeClient().onExceededDatabaseQuota("https://a.example", "db", 0, 5242880, 0,
                newQuota -> quota[0] = newQuota);
        assertEquals(10485760, quota[0]);
    }
}
