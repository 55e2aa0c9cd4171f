package com.mivorio.dev774470.app880277;

import android.app.Application;

/**
 * The app's Application. It keeps itself in a static field so that code without a Context of its
 * own (FileAssetProvider's messages, the static helpers) can reach the app's resources and
 * services.
 */
public class MivorioApplication extends Application {
    private static MivorioApplication instance;

    public static MivorioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
