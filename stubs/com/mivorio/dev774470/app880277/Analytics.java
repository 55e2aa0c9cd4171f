// Stand-in for the analytics service, which is not rebuilt: each event goes to the log.
package com.mivorio.dev774470.app880277;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void logSummary(String category, String action, String label) {
        Log.i(TAG, "summary: " + category + " / " + action + " / " + label);
    }
}
