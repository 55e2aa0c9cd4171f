package com.mivorio.dev774470.app880277;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY cached and DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME (the registered map of
 * that name, else the file as saved) and saves that file. It broadcasts SAVED, CANCELLED or ERROR
 * with the request's extras (KEY, PATH, the autoplay ones). Started with startForegroundService,
 * it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x41435502;
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    /**
     * The key being recorded, so that a cancel request can be matched against it.
     */
    private volatile String key;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        if (intent == null || !"com.mivorio.dev774470.app880277.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.AUDIO_CACHE_FILENAME");
        key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast("ERROR", intent);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = readMap(filename);
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }

    /**
     * The cache file as saved, or an empty map when there is none yet.
     */
    private AudioCacheMap readMap(String filename) throws IOException {
        try {
            return AudioCacheLoader.readMap(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }

    private void broadcast(String result, Intent request) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        if (intent != null && "com.mivorio.dev774470.app880277.AudioCacheUpdater.action.CANCEL".equals(intent.getAction())) {
            // A cancel without KEY stops any update; one with KEY only the update of that key.
            String cancelKey = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.KEY");
            if (cancelKey == null || cancelKey.equals(key)) {
                cancelled = true;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
