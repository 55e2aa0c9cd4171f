/*
 * Checks the URI rules the app's web screens rely on: which links count as in-app, which stay
 * inside the WebView, how addresses are shown to the user, and how tel, mail, map, market and
 * messaging URIs are rewritten into the form their intents take. The helpers are static and need
 * no activity, except openInAppLink, which is given a built Custompage764027 so the intents it
 * starts can be read back.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void onlyMivorioLinksAreInAppLinks() {
        // Only the mivorio scheme counts; a web address on a host that merely contains the name
        // does not.
        assertTrue(UriSchemeUtils.isInAppLink(Uri.parse("mivorio://Gallery181739")));
        assertFalse(UriSchemeUtils.isInAppLink(Uri.parse("https://mivorio.example/")));
    }

    @Test
    public void onlyWebAndLocalPagesStayInTheWebView() {
        assertTrue(UriSchemeUtils.shouldLoadInWebView(Uri.parse("https://www.example.com/")));
        // http(s) pages and file URIs stay in the WebView, while mailto and intent URIs return
        // false.
        assertTrue(UriSchemeUtils.shouldLoadInWebView(Uri.parse("file:///android_asset/a.html")));
        assertFalse(UriSchemeUtils.shouldLoadInWebView(Uri.parse("mailto:a@example.com")));
        assertFalse(UriSchemeUtils.shouldLoadInWebView(Uri.parse("intent://x")));
    }

    @Test
    public void addressesReadAsAPersonReadsThem() {
        // The display form percent-decodes the address, so %20 reads as a space.
        assertEquals("https://example.com/a b", UriSchemeUtils.getDisplayUrl(Uri.parse("https://example.com/a%20b")));
        assertEquals("example.com/a", UriSchemeUtils.formatForDisplay("https://www.example.com/a/"));
    }

    @Test
    public void telUriHoldsOnlyTheNumber() {
        Uri tel = UriSchemeUtils.getTelUri(Uri.parse("tel://555-0100?call=1"));
        assertEquals("tel", tel.getScheme());
        assertEquals("555-0100", tel.getSchemeSpecificPart());
    }

    @Test
    public void rewriteGivesTheFormTheSchemesIntentTakes() {
        assertEquals("mailto:a@example.com", UriIntentFactory.rewriteUri(Uri.parse("mailto://a@example.com"), 5418).toString());
        assertEquals("geo:25.3,83.0", UriIntentFactory.rewriteUri(Uri.parse("geo:25.3,83.0"), 5418).toString());
        assertEquals("market://details?id=x", UriIntentFactory.rewriteUri(Uri.parse("market://details?id=x"), 5432).toString());
        assertEquals("http://www.example.com", UriIntentFactory.toExternalUri(Uri.parse("www.example.com")).toString());
    }

    @Test
    public void messagingIntentCarriesNumberAndBodyOnlyWhereGiven() {
        // The body is percent-decoded from the query, so %20, %26 and %2B become space, ampersand
        // and plus. The data URI keeps only smsto: and the number, and a URI with no body query
        // gets no sms_body extra at all.
        Intent withBody = DeviceCapabilities.createSchemeIntent(Uri.parse("smsto://5550100?body=Hari%20%26%20Om%20%2B1"), "smsto");
        assertEquals("smsto:5550100", withBody.getDataString());
        assertEquals("Hari & Om +1", withBody.getStringExtra("sms_body"));
        assertFalse(DeviceCapabilities.createSchemeIntent(Uri.parse("sms:5550100"), "sms").hasExtra("sms_body"));
    }

    @Test
    public void inAppLinksStartOnlyScreensOfThisApp() {
        Custompage764027 activity = Robolectric.buildActivity(Custompage764027.class).setup().get();
        // A host that is not an accepted screen, and a mivorio URI with no host, both return false
        // and start nothing.
        assertFalse(DeviceCapabilities.openInAppLink(activity, Uri.parse("mivorio://FileDownloader")));
        assertFalse(DeviceCapabilities.openInAppLink(activity, Uri.parse("mivorio:")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The host picks the screen class, and the path, leading slash included, goes into the
        // NAVIGATION_PAGE extra.
        assertTrue(DeviceCapabilities.openInAppLink(activity, Uri.parse("mivorio://Custompage764027/about.html")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Custompage764027.class.getName(), started.getComponent().getClassName());
        assertEquals("/about.html", started.getStringExtra("com.mivorio.dev774470.app880277.NAVIGATION_PAGE"));
    }
}
