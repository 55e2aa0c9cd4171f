package com.mivorio.dev774470.app880277;

import android.app.Activity;

/**
 * Finds a screen's navigation id: its index in R.array.activity_000_classes, or -1 when the
 * screen is not listed there.
 */
public final class NavigationIdResolver {
    private NavigationIdResolver() {
    }

    public static int resolve(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        String name = activity.getClass().getName();
        for (int i = 0; i < classes.length; i++) {
            if (name.equals(classes[i]))
                return i;
        }
        return -1;
    }
}
