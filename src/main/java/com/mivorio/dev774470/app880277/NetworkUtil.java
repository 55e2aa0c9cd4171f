/*
 * Reports whether the device has a connected network now, asking ConnectivityManager through the
 * Application instance, so callers need no Context.
 */
package com.mivorio.dev774470.app880277;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network now.
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both read as offline.
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
