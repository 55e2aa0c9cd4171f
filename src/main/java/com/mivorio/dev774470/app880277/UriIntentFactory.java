package com.mivorio.dev774470.app880277;

import android.net.Uri;

/**
 * Turns the links that the custom page follows into the Uris that the launched apps take.
 */
public final class UriIntentFactory {
    private UriIntentFactory() {
    }

    /**
     * The Uri in the form its scheme's Intent takes: mailto, geo, sms and smsto links written with
     * "//" (mailto://a@b.c) become opaque (mailto:a@b.c); every other link is handed back as it is.
     * The code is passed through by the callers as it is and not read here.
     */
    public static Uri rewriteUri(Uri uri, int code) {
        String scheme = uri.getScheme();
        String part = uri.getSchemeSpecificPart();
        if (("mailto".equals(scheme) || "geo".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
                && part != null && part.startsWith("//")) {
            return Uri.parse(scheme + ":" + uri.getEncodedSchemeSpecificPart().substring(2));
        }
        return uri;
    }

    /**
     * The address an outside app opens: a link without a scheme is taken as a web address, any
     * other link in the form its scheme's Intent takes.
     */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null)
            return Uri.parse("http://" + uri);
        return rewriteUri(uri, 0);
    }
}
