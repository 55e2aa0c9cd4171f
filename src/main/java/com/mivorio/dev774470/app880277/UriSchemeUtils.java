package com.mivorio.dev774470.app880277;

import android.net.Uri;

/**
 * Reads the links that the custom page follows.
 */
public final class UriSchemeUtils {
    private UriSchemeUtils() {
    }

    /**
     * A "mivorio:" link names a screen of this app, e.g. mivorio://Gallery181739.
     */
    public static boolean isInAppLink(Uri uri) {
        return uri != null && "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The address as a person reads it: escapes such as %20 are decoded.
     */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Drops the web scheme, a leading "www." and a trailing "/", so
     * "https://www.example.com/" reads "example.com".
     */
    public static String formatForDisplay(String url) {
        String display = url.replaceFirst("(?i)^https?://", "").replaceFirst("(?i)^www\\.", "");
        if (display.endsWith("/"))
            display = display.substring(0, display.length() - 1);
        return display;
    }

    /**
     * The tel: Uri of the number in the link, without "//" or any parameters, so "tel://555-0100?x=1"
     * gives "tel:555-0100".
     */
    public static Uri getTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//"))
            number = number.substring(2);
        int end = number.indexOf('?');
        if (end >= 0)
            number = number.substring(0, end);
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Web pages and the app's local pages stay in the WebView.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }
}
