package com.mivorio.dev774470.app880277;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * What the device lets the app do, and the Intents that hand links to other screens and apps.
 */
public final class DeviceCapabilities {
    private DeviceCapabilities() {
    }

    /**
     * True where this app may not set the wallpaper: the device has none, or a policy forbids it.
     */
    public static boolean isWallpaperRestricted() {
        if (Build.VERSION.SDK_INT < 24)
            return false;
        WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getInstance());
        return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
    }

    /**
     * Starts the screen of this app that an in-app link names by its class, e.g.
     * mivorio://Gallery181739; a path, as in mivorio://Custompage764027/page.html, goes with it as
     * the page to show. Returns false when the link names no screen of this app.
     */
    public static boolean openInAppLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0)
            return false;
        Class<?> screen;
        try {
            screen = Class.forName(activity.getPackageName() + "." + name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (!Activity.class.isAssignableFrom(screen))
            return false;

        Intent intent = new Intent(activity, screen);
        String page = uri.getPath();
        if (page != null && page.length() > 1)
            intent.putExtra("com.mivorio.dev774470.app880277.NAVIGATION_PAGE", page);
        ActivityStarter.start(activity, intent);
        return true;
    }

    /**
     * Opens the address in an outside app; ActivityNotFoundException when none takes it.
     */
    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The messaging Intent for an sms or smsto link: its number, and the body of "?body=" where
     * the link has one.
     */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        String query = null;
        int q = part.indexOf('?');
        if (q >= 0) {
            query = part.substring(q + 1);
            part = part.substring(0, q);
        }
        if (part.startsWith("//"))
            part = part.substring(2);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(part), null));
        if (query != null) {
            String body = Uri.parse("sms://message?" + query).getQueryParameter("body");
            if (body != null)
                intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
