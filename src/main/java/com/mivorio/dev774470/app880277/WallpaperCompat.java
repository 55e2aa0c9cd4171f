package com.mivorio.dev774470.app880277;

import android.app.Activity;
import android.content.Intent;

/**
 * How the wallpaper is set where the ATTACH_DATA ("set as") chooser is not the plain way.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /**
     * The "set as" chooser is preferred to writing the wallpaper stream directly.
     */
    public static boolean prefersSetAsChooser() {
        return true;
    }

    /**
     * True when an app takes ACTION_SET_WALLPAPER, the system's wallpaper picker.
     */
    public static boolean hasWallpaperFallback() {
        MivorioApplication app = MivorioApplication.getInstance();
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(app.getPackageManager()) != null;
    }

    public static void showWallpaperFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
