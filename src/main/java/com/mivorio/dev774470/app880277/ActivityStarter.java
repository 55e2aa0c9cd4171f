package com.mivorio.dev774470.app880277;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from one place.
 */
public final class ActivityStarter {
    private ActivityStarter() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
