package com.mivorio.dev774470.app880277;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, on
 * the worker thread, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground on the "audio_cache" channel at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x41435301;
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    /**
     * The file being saved, so that a cancel request can be matched against it.
     */
    private volatile String filename;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's helper services show while they work in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map to the app's private file of that name, in the form AudioCacheMap.read reads.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.mivorio.dev774470.app880277.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
            return;
        filename = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", filename);
            return;
        }

        try {
            writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    private void broadcast(String result, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        if (intent != null && "com.mivorio.dev774470.app880277.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            // A cancel without FILENAME stops any save; one with FILENAME only the save of that file.
            String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
            if (file == null || file.equals(filename)) {
                cancelled = true;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
