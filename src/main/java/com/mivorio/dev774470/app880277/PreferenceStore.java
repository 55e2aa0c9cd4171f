/*
 * Holds one SharedPreferences file, named after the package and private to the app, behind a
 * lazily made singleton.
 */
package com.mivorio.dev774470.app880277;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one store over its SharedPreferences.
 */
public final class PreferenceStore {
    private static PreferenceStore instance;

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads can't make two stores; only the first call's Context is used,
     * and later callers get that same store.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null)
            instance = new PreferenceStore(context.getApplicationContext());
        return instance;
    }
}
