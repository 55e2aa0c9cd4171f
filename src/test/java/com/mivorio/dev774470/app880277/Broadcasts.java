/*
 * Registers with the application's LocalBroadcastManager for the given actions and keeps every
 * matching intent in arrival order in received, which the tests read directly. find returns the
 * earliest intent with an action, await runs the main looper until one arrives, and actions gives
 * each received action's last dot-separated part.
 */
package com.mivorio.dev774470.app880277;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions, as a screen of the app would get them.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Needed because the senders add CATEGORY_DEFAULT, and an intent matches only if the
        // filter lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    /**
     * The first broadcast of the action, waiting for it while the main looper runs.
     */
    Intent await(String action) throws InterruptedException {
        // The wait does not keep the intent, so find runs again, returning the earliest match.
        GalleryTest.idleUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : received)
            if (intent.getAction().equals(action))
                return intent;
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
