package com.mivorio.dev774470.app880277;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The query and setter methods of AudioCacheControl act on currentMap and fall back to a default
 * or do nothing when currentMap is null, which is its state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate before any receiver or status listener is attached, because all of them
     * send through it; its broadcasts stay inside this app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Called by an AudioCacheMap with the outcome of removing an item's file: success is
     * re-announced as DELETED with the URI and path, failure as an ERROR carrying a formatted
     * message.
     */
    private final AudioCacheMap.MapListener mapListener = (key, fromUri, success) -> {
        if (success) {
            broadcastDeleted(key, fromUri);
        } else {
            sendError(key, getString(R.string.unable_to_delete_file, fromUri));
        }
    };
    /**
     * Built during field initialization, when mapStatusListener (declared further down) is still
     * null, so onCreate attaches the status listener afterwards.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * The cache file whose contents currentMap holds; "" means none is selected, and downloads
     * started then are tagged with "" so they still count as current while it stays "".
     */
    String currentFile = "";
    /**
     * URIs whose download this service is waiting on; set back to null whenever it empties, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of download requests not yet finished; onDownloadFinished lowers it and never lets it
     * go below zero.
     */
    private int activeDownloads;
    /**
     * Name handed to the saver and not yet answered, or "" when none; saver results for any other
     * name are ignored.
     */
    private String savingFile;
    /**
     * Name handed to the loader and not yet answered, or "" when none; CANCELLED, ERROR and
     * non-merge FILE_NOT_FOUND results for other names are ignored.
     */
    private String loadingFile;
    /**
     * A file name to load once the running save ends; each saver outcome starts it and clears it,
     * and a load of that name clears it as well.
     */
    private String pendingLoad = "";
    /**
     * Wall-clock time of the last SAVED result; compared against lastChangeTime by hasChanged.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the last status change or successful load, stamped by mapStatusListener
     * and the loader receiver.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so maps outlive a single service instance; created lazily by registerMap, and
     * because a ConcurrentHashMap rejects null values, a null map is removed rather than stored.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Handles FileDownloader results; an event is applied to currentMap only when it names
     * currentFile as its cache file or its URI is already in currentMap, and is otherwise dropped,
     * except DOWNLOADED, which is also passed to the updater for its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing; a null file can never match, so such events rely on
            // currentMap.hasItem alone.
            boolean isCurrentMap = ((file != null) && (file.equals(currentFile)));

            // A download reported as started marks the item DOWNLOADING and pending, so later
            // CANCELLED or ERROR results for it lower the counter.
            if ("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.TO_PATH");
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, toPath);
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.TO_PATH");
                        currentMap.setCached(key, true);
                        currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent fires only after the file is marked cached; a
                        // PendingIntent already cancelled by its creator is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlay = intent.getParcelableExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Taken before removePending, which would otherwise make isPending false
                        // and hide that this download was counted.
                        boolean completed = (isCurrentMap || isPending(key));

                        removePending(key);

                        broadcastDownloaded(key, path);
                        // Only counted downloads lower activeDownloads, so a result for a URI
                        // someone else requested does not end the foreground state early.
                        if (completed)
                            onDownloadFinished();
                    }
                    if (!isCurrentMap) {
                        // the download belongs to another cache file, so record it there
                        String path = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.TO_PATH");
                        // startUpdater copies every extra of this intent before setting its own,
                        // so AUTOPLAY and AUTOPLAY_INTENT reach the updater too; it does nothing
                        // when file, key or path is missing or empty.
                        startUpdater(file, key, path, intent);
                    }
                }
            }
            // Only the notification changes on progress; the item status and the counter are left
            // alone.
            if ("com.mivorio.dev774470.app880277.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev774470.app880277.extra.PROGRESS_BYTES", 0L);
                        // Both values default to 0 and are cast to int for the progress bar, e.g.
                        // 512000 of 1024000 bytes shows a half-full bar.
                        long total = intent.getLongExtra("com.mivorio.dev774470.app880277.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.TO_PATH");
                        // fileNameOf turns a path like "/data/cache/song.mp3" into "song.mp3" for
                        // the notification text.
                        String name = (toPath == null) ? "" : fileNameOf(toPath);
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Posted under the same id that startForeground uses, so it replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The item becomes CANCELLED, but pending and counter bookkeeping happens only for
            // downloads this service counted.
            if ("com.mivorio.dev774470.app880277.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        currentMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentMap || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentMap || currentMap.hasItem(key)) {
                        currentMap.setStatus(key, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            // The downloader's own message goes out in ERROR_MESSAGE and the key in
                            // FILE.
                            sendError(key, error);
                        } else {
                            // Without a message from the downloader, a bare ERROR goes out with an
                            // empty FILE and no ERROR_MESSAGE.
                            broadcastError();
                        }
                        if (isCurrentMap || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }

                    }
                }
            }

        }
    }

    /**
     * Handles saver results for savingFile only; every outcome frees savingFile and starts a
     * queued pendingLoad, but only SAVED advances lastSaveTime, so after a cancelled or failed
     * save hasChanged still reports true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)){
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)){
                    broadcastCancelled(file);
                    savingFile = "";
                    if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)){
                    broadcastError();
                    savingFile = "";
                    if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        startLoader(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; merge loads are folded into the current map, while a plain load is
     * applied only if its file is still currentFile, so a load for a file that has since been
     * switched away from is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // mergeCache returns false when no map is registered under the file or it
                        // is the current file, and then nothing is announced.
                        if (mergeCache(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // With a map registered under the file (setCurrentFile registers one
                        // before starting the load), this combines it with the previous currentMap
                        // and makes it current instead of starting another load.
                        setCurrentFile(file, true);
                        if (file.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared after the broadcast, so a LOAD_CACHE for the same file arriving
                        // meanwhile is still skipped by startLoader.
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                if ((file != null) && file.equals(loadingFile)){
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            // Errors from merge loads are not reported, as they never refer to loadingFile here.
            if ("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.MERGE_AND_DELETE", false);
                if (!merge && (file != null) && file.equals(loadingFile)){
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is recorded in preferences so isNotFound reports
                // it later; markNotFound ignores a null or empty name.
                if (merge) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of startUpdater requests; SAVED always announces DOWNLOADED, and pending and
     * counter bookkeeping applies only to URIs this service counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlay = intent.getParcelableExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }

                    }
                    // removePending runs before the broadcast and onDownloadFinished so the
                    // counter and set agree by the time the save check runs.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
            if ("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Ignores a null or empty key; a null map removes the entry, since the underlying
     * ConcurrentHashMap cannot store null.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                } else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty key, before any map was ever registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getMap(String key) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(key);
            }
        }
        return null;
    }

    /**
     * Reads the "notfound_" + key flag from the private "AudioCacheService" preferences; an empty
     * key gives false without reading.
     */
    static boolean isNotFound(Context context, String key) {
        boolean val = false;
        if (key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                val = sp.getBoolean("notfound_"+ key, false);
            }
        }
        return val;
    }

    /**
     * Writes the flag with apply, which returns before the write reaches storage; nothing in this
     * class clears these flags.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_"+ key, true);
                    ed.apply();
                }
            }
        }
    }

    // true when the map changed after the last successful save
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFile; when currentFile is "" startSaver rejects the name and nothing is
     * written.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Dropping the set when it empties keeps the null-means-empty rule that isPending and
     * addPending rely on.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * E.g. with two downloads running, the first finish leaves 1 and nothing happens; the second
     * brings it to 0, saves a changed map and removes the foreground notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused; download and PROGRESS set content text and progress on this one
     * builder, so a later build keeps whatever was set last unless overwritten. The "audio_cache"
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * An ArraySet ignores a URI that is already present, so repeated DOWNLOADING events add it
     * once.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Cuts after the last '/', or after the last '\\' only if there is no '/'; "C:\\dir\\a.mp3"
     * gives "a.mp3", and a string with neither separator comes back whole.
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        String str = path;
        if (i >= 0) {
            str = str.substring(i + 1);
        }
        return str;
    }

    // asks the updater to mark the download as done in the given cache file
    private void startUpdater(String filename, String key, String path, Intent source) {
        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty()
                && (path != null) && !path.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev774470.app880277.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // Copied first so the explicit extras set next replace any same-named keys from
                // the downloader's intent.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev774470.app880277.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.mivorio.dev774470.app880277.extra.KEY", key);
            intent.putExtra("com.mivorio.dev774470.app880277.extra.PATH", path);
            // Started as a foreground service, which on Android 8.0 and later must call
            // startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // merges a loaded cache file into the current map, then deletes that file
    private boolean mergeCache(String filename) {
        // The current file is refused so a map is never merged into itself and its own file is
        // never deleted.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                if (map != null) {
                    // The loaded map takes over both listeners and, after merging the previous
                    // map, becomes currentMap registered under currentFile rather than under the
                    // file it was loaded from.
                    map.listener = mapListener;
                    map.statusListener = mapStatusListener;
                    if ((map != currentMap) && (currentMap != null))
                        map.merge(currentMap);
                    currentMap = map;
                    registerMap(currentFile, currentMap);
                }

                // The merged file sits in the app's private files directory; it is deleted in the
                // background with a callback that ignores the outcome.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask((success) -> { });
                    task.execute(path);
                }
                // Marked not found and removed from the registry so the merged file is treated as
                // gone even before the deletion finishes.
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }

        }
        return false;
    }

    /**
     * With no map registered under filename, a new empty map is registered and a load started; the
     * LOADED result then calls back here with merge true, finds the registered map and adopts it.
     * currentFile is set last, and the LOADED handler only accepts a file equal to it.
     */
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = mapStatusListener;
            AudioCacheService.registerMap(filename, currentMap);
            startLoader(filename);
        } else {
            map.listener = mapListener;
            map.statusListener = mapStatusListener;
            // Only on the callback path is the previous currentMap merged in; a fresh switch to an
            // unregistered file starts from an empty map.
            if (merge && (currentMap != null) && (map != currentMap)) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFile = filename;
    }

    /**
     * Saves currentMap under any given name, which also registers currentMap under that name.
     */
    void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Rejects a null or empty name, a null map, or the name already being saved; the map is
     * registered before the saver starts so the registry holds it under that name when the saver
     * runs.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerMap(filename, map);
            intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }


    /**
     * Rejects a null or empty name and the name already loading; unlike the saver, the loader is
     * started as an ordinary service.
     */
    void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    private AudioCacheControl.StatusListener statusListener;

    /**
     * Every item status change stamps lastChangeTime, so hasChanged turns true, and announces
     * STATUS_CHANGE with the status name and the URI in FILE before notifying any extra listener.
     */
    private AudioCacheControl.StatusListener mapStatusListener = (uri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder around this service is returned for each bind, giving clients direct
        // access to the AudioCacheControl methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel with no lights, vibration or badge and hidden on the lock
            // screen, so download progress stays quiet; channels only exist on Android 8.0 and
            // later.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY placeholder so status changes are never attached to or written
        // into it.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
            currentMap = new AudioCacheMap(mapListener);
        currentMap.statusListener = mapStatusListener;
        // Each receiver is registered only if not yet created, so a second onCreate on the same
        // object cannot register it twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev774470.app880277.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver( downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver( saverReceiver, filter);
                // Cleared when the receiver is registered, as a save started before then could not
                // report back here.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver( loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev774470.app880277.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver( updaterReceiver, filter);
            }
        }

    }

    @Override
    public void setCached(String uri, boolean cached) {
        if (currentMap != null)
            currentMap.setCached(uri, cached);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
    }

    @Override
    public void setProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);

        }
    }

    @Override
    public boolean queueDownload(String fromUri) {
        // Queues without overwriting, without autoplay and without an autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // A URI already pending returns true without counting it again or touching the
        // notification.
        if (isPending(fromUri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted for every call that gets past the pending check. Calls that return below without
        // starting a download count it off again.
        activeDownloads++;
        // Called on every counted request to keep the service in the foreground; the empty content
        // text replaces any file name left on the shared builder.
        startForeground(R.id.audio_download_notification, notification);
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A cached item whose file still exists is reported as ALREADY_IN_CACHE and finished
            // at once; a cached item whose file is missing falls through and is downloaded again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                final String toPath = currentMap.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    onDownloadFinished();
                    return true;
                }
            }
            // Without a network the request is counted off again below and false is returned; the
            // item status stays as it was.
            if (NetworkUtil.isAvailable()) {
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();
                // A new file name is chosen and stored before the intent is built, so TO_PATH
                // already points at the final location.
                String fileName = currentMap.createFileName(fromUri);
                currentMap.setFileName(fromUri, fileName);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", currentMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev774470.app880277.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it belongs to, which the downloader
                // receiver compares with currentFile when results arrive.
                intent.putExtra("com.mivorio.dev774470.app880277.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev774470.app880277.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev774470.app880277.extra.OVERWRITE", false);
                // HTML responses are listed as unacceptable, so an error page is not stored as
                // audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev774470.app880277.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the downloader is started; until then a second request
                // for the same URI would be counted again.
                addPending(fromUri);
                return true;
            }

        }
        onDownloadFinished();
        return false;

    }

    @Override
    public boolean delete(final String fromUri) {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Returns false when the URI is not cached. Deleting a local file needs no network.
            if (currentMap.isCached(fromUri)) {
                final String path = currentMap.getPath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deleting in the background means the item stays cached until the
                        // callback runs, which then clears the flag, resets the status to READY
                        // and announces DELETED, or announces an error.
                        FileDeleteTask task = new FileDeleteTask((success) -> {
                            if (success) {
                                currentMap.setCached(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                sendError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // When the file is already gone the item is only marked uncached and
                        // READY; no DELETED broadcast is sent.
                        currentMap.setCached(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        return true;
                    }
                }
                // A cached item with no path still returns true, although nothing is changed.
                return true;
            }
        }
        return false;

    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (currentMap != null)
            return currentMap.getItem(fromUri);
        // With no map a CacheItem.empty() comes back instead of null.
        return CacheItem.empty();

    }

    @Override
    public boolean hasItem(String fromUri) {
        if (currentMap != null)
            return currentMap.hasItem(fromUri);
        return false;

    }

    @Override
    public boolean isCached(String fromUri) {
        if (currentMap != null)
            return currentMap.isCached(fromUri);
        return false;

    }

    @Override
    public String getPath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getPath(fromUri);
        }
        // "" stands for no path when there is no map.
        return "";

    }

    /**
     * Uses the same action as sendError but with an empty FILE and no ERROR_MESSAGE, which is how
     * listeners can tell a generic failure from a described one.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Callers in this class pass an item URI as filename; it goes out in FILE next to the message.
     */
    void sendError(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev774470.app880277.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev774470.app880277.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so the saver's result for that save is not
     * received by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay reachable through the static registry, so its listeners are cleared to
        // stop it calling back into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.listener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev774470.app880277.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev774470.app880277.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED the save happens only when hasChanged is true; without it the
            // save always starts, subject to startSaver's checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                saveCache(filename);
        } else if (action.equals("com.mivorio.dev774470.app880277.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FILENAME");
            // An empty or missing name falls back to currentFile; with neither, startLoader
            // rejects the empty name.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev774470.app880277.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev774470.app880277.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev774470.app880277.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes are reported through broadcasts.
            download(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev774470.app880277.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev774470.app880277.extra.FROM_URI");
            delete(fromUri);
        }

        // Android does not recreate the service on its own after killing it; it runs again only
        // when started or bound.
        return Service.START_NOT_STICKY;
    }
}
