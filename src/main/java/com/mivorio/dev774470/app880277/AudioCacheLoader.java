package com.mivorio.dev774470.app880277;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into an AudioCacheMap on the worker thread,
 * registers the map under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;
    /**
     * The file being loaded, so that a cancel request can be matched against it.
     */
    private volatile String filename;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.mivorio.dev774470.app880277.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
            return;
        filename = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.MERGE_AND_DELETE", false);
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, merge);
            return;
        }

        try {
            AudioCacheMap map = readMap(this, filename);
            // A load cancelled while it read is not registered.
            if (cancelled) {
                broadcast("CANCELLED", filename, merge);
                return;
            }
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, merge);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename, merge);
            return;
        }
        broadcast("LOADED", filename, merge);
    }

    /**
     * Reads a cache file as saved by {@link AudioCacheSaver#writeMap}.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in, null);
        } finally {
            in.close();
        }
    }

    private void broadcast(String result, String filename, boolean merge) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.MERGE_AND_DELETE", merge);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev774470.app880277.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without FILENAME stops any load; one with FILENAME only the load of that file.
            String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
            if (file == null || file.equals(filename)) {
                cancelled = true;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
