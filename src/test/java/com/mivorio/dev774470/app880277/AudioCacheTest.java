/*
 * Exercises the audio cache service under Robolectric by handing commands straight to
 * onStartCommand; the helper services it starts (downloader, saver, loader, updater) are taken
 * from the application's queue of started services and run by hand with the very intent that was
 * queued. Every test gets a new service from setUp, a Broadcasts collector for the cache's eight
 * broadcast actions and, for real downloads, a LocalWeb server that tearDown stops. Results are
 * read from the local broadcasts, the order of status changes, the service's query methods and
 * files in app storage. The last four tests work on AudioCacheMap alone: file names, merge and its
 * written form.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Full action, broadcast and extra names are these prefixes plus a suffix, e.g. CACHE +
     * "action.DOWNLOAD" or EXTRA + "FROM_URI".
     */
    static final String CACHE = "com.mivorio.dev774470.app880277.AudioCache.";
    static final String EXTRA = "com.mivorio.dev774470.app880277.extra.";
    /**
     * Used as a cache key where no server is needed; downloads queued for it are never run, and
     * their outcome is faked with downloaderSays.
     */
    static final String SONG = "http://localhost/a/song.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;
    private LocalWeb web;

    @Before
    public void setUp() {
        // Done before create(), so the new service starts with null registered under the three
        // file names the tests save to, load from and update.
        for (String name : new String[] { "cache_a", "cache_b", "cache_c" })
            AudioCacheService.registerMap(name, null);
        // Only created, never started; each command reaches it through command(), which calls
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        String[] actions = { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "ERROR" };
        // Each short name becomes a full action, e.g. "DOWNLOADED" turns into CACHE +
        // "broadcast.DOWNLOADED".
        for (int i = 0; i < actions.length; i++)
            actions[i] = CACHE + "broadcast." + actions[i];
        broadcasts = new Broadcasts(actions);
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.unregister();
        // Only the tests that do real downloads create a server, so web can be null here.
        if (web != null)
            web.stop();
    }

    private static Intent nextStartedService() {
        // Robolectric queues each startService call; this takes the oldest one and gives null once
        // none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    // Runs a service with the intent that the cache service started it with.
    private static <T extends Service> T run(Class<T> serviceClass, Intent intent) {
        // Checks that the queued intent is addressed to the expected service before running it, so
        // a wrong target fails the test here.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * Extras come as name/value pairs, and each name gets the EXTRA prefix; e.g.
     * command("DOWNLOAD", "FROM_URI", uri) sends CACHE + "action.DOWNLOAD" with EXTRA + "FROM_URI"
     * set to uri. An odd count of strings throws ArrayIndexOutOfBoundsException.
     */
    private void command(String action, String... extras) {
        Intent intent = new Intent(CACHE + "action." + action);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        service.onStartCommand(intent, 0, 1);
        // Runs the main looper so the broadcasts and work the command posted are handled before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void downloaderSays(String result, String uri) {
        // Fakes the downloader's result broadcast for uri; it carries CATEGORY_DEFAULT like the
        // downloader's own, so filters that list that category still match it.
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.mivorio.dev774470.app880277.FileDownloader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", uri)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Status values in the order their STATUS_CHANGE broadcasts arrived, ignoring every other
     * action.
     */
    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received)
            if (intent.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void aDownloadGoesThroughTheDownloaderIntoTheCache() throws Exception {
        web = new LocalWeb();
        String uri = web.url("/a/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The service goes to the foreground as soon as a download is queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Intent download = nextStartedService();
        // The target is a file named after the URI's last path segment inside the current map's
        // directory.
        assertEquals(new File(service.currentMap.getDirectory(), "song.mp3").getAbsolutePath(), download.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("audio/*", download.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        assertEquals(Arrays.asList("text/html"), download.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));

        // The progress notification as it stands when each PROGRESS report has been handled.
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        // Reads the notification each time a PROGRESS report arrives and records it as
        // "progress/max".
        BroadcastReceiver progressWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        IntentFilter progress = new IntentFilter("com.mivorio.dev774470.app880277.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(progressWatcher, progress);

        // The downloader works on its own thread, so the next line's await runs the main looper
        // until the cache has passed the result on.
        run(FileDownloader.class, download);
        assertEquals(download.getStringExtra(EXTRA + "TO_PATH"), broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertNotNull(broadcasts.find(CACHE + "broadcast.DOWNLOADING"));
        // Exactly three status changes, in this order, for one successful download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
        assertTrue(service.isCached(uri));
        LocalBroadcastManager.getInstance(service).unregisterReceiver(progressWatcher);
        // The last notification shows the whole file, e.g. SONG.length over SONG.length.
        assertEquals(LocalWeb.SONG.length + "/" + LocalWeb.SONG.length, shown.get(shown.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URI starts no downloader and answers with ALREADY_IN_CACHE
        // instead.
        command("DOWNLOAD", "FROM_URI", uri);
        assertNotNull(broadcasts.find(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertNull(nextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theDownloadersErrorOrCancelSetsThatStatus() {
        // Two downloads are queued but neither downloader runs; downloaderSays supplies an error
        // for one and a cancel for the other.
        command("DOWNLOAD", "FROM_URI", SONG);
        command("DOWNLOAD", "FROM_URI", SONG + "2");
        downloaderSays("ERROR", SONG);
        downloaderSays("CANCELLED", SONG + "2");
        assertEquals(CacheItem.Status.ERROR, service.getItem(SONG).status);
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(SONG + "2").status);
        assertNotNull(broadcasts.find(CACHE + "broadcast.ERROR"));
        // With neither download still running, the foreground state has ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineADownloadIsRefused() {
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The refused download returns false, starts no downloader and adds no item for the URI.
        assertFalse(service.download(SONG, false, false, null));
        assertNull(nextStartedService());
        assertFalse(service.hasItem(SONG));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // Puts a file where a finished download would be and records it under SONG, so the delete
        // can be tested without a network.
        File file = new File(service.currentMap.getDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.currentMap.setFileName(SONG, "song.mp3");
        service.setCached(SONG, true);

        command("DELETE", "FROM_URI", SONG);
        // DELETED carries the absolute path of the file that was removed.
        assertEquals(file.getAbsolutePath(), broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(SONG));
    }

    @Test
    public void saveWritesTheCacheFileAndOnlyIfChangedWaitsForAChange() throws Exception {
        service.setStatus(SONG, CacheItem.Status.QUEUED);
        // SAVE_CACHE queues an AudioCacheSaver, which runs in the foreground and writes a
        // non-empty cache_a to app storage.
        command("SAVE_CACHE", "FILENAME", "cache_a");
        AudioCacheSaver saver = run(AudioCacheSaver.class, nextStartedService());
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals("cache_a", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.getFileStreamPath("cache_a").length() > 0);

        // With ONLY_IF_CHANGED and nothing changed since the save, no saver is started.
        Intent onlyIfChanged = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache_a")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(nextStartedService());

        // Both the real clock and the main looper's clock move on before the status change, so it
        // falls later than the save on either clock.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        service.setStatus(SONG, CacheItem.Status.READY);
        // After the change, the same request does start a saver.
        service.onStartCommand(onlyIfChanged, 0, 3);
        assertNotNull(nextStartedService());
    }

    @Test
    public void aBoundCallerSwitchesToASavedFileAndReadsItBack() throws Exception {
        // Builds a cached entry and an entry with an error and writes them to cache_b in the form
        // AudioCacheMap.write produces.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFileName(SONG, "song.mp3");
        saved.setCached(SONG, true);
        saved.setStatus(SONG + "2", CacheItem.Status.ERROR);
        try (DataOutputStream out = new DataOutputStream(service.openFileOutput("cache_b", Context.MODE_PRIVATE))) {
            saved.write(out);
        }

        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        // Switching files queues an AudioCacheLoader, run by hand on the next line; LOADED names
        // the file it read.
        binder.getService().setCurrentFile("cache_b", true);
        run(AudioCacheLoader.class, nextStartedService());
        assertEquals("cache_b", broadcasts.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));

        AudioCacheControl control = binder.getService();
        assertTrue(control.isCached(SONG));
        // The stored name "song.mp3" comes back as a full path inside the current map's directory.
        assertEquals(new File(service.currentMap.getDirectory(), "song.mp3").getAbsolutePath(), control.getPath(SONG));
        assertEquals(CacheItem.Status.ERROR, control.getItem(SONG + "2").status);
        // A URI absent from the loaded file has no item.
        assertFalse(control.hasItem(SONG + "3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // Fakes a downloader DOWNLOADED for cache_c, a file other than the current one, which
        // makes the service start an AudioCacheUpdater.
        String path = new File(service.currentMap.getDirectory(), "song.mp3").getAbsolutePath();
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("com.mivorio.dev774470.app880277.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", SONG)
                        .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "cache_c"));
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheUpdater updater = run(AudioCacheUpdater.class, nextStartedService());
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        // The updater runs in the foreground and passes the download on as the cache's own
        // DOWNLOADED with the same path.
        assertEquals(path, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // Reading cache_c back shows the updater recorded the file as cached, with status
        // DOWNLOADED and the given path.
        try (DataInputStream in = new DataInputStream(service.openFileInput("cache_c"))) {
            AudioCacheMap recorded = AudioCacheMap.read(in, null);
            assertTrue(recorded.isCached(SONG));
            assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(SONG).status);
            assertEquals(path, recorded.getPath(SONG));
        }
    }

    @Test
    public void aMissingMergeSourceIsFlagged() throws Exception {
        // Not flagged before any load has been tried.
        assertFalse(AudioCacheService.isNotFound(service, "cache_gone"));
        // Starts the loader directly for a file that does not exist, asking it to merge and then
        // delete that file.
        run(AudioCacheLoader.class, new Intent(service, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "cache_gone").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        GalleryTest.idleUntil(() -> AudioCacheService.isNotFound(service, "cache_gone"));
    }

    @Test
    public void fileNamesKeepTheExtensionAndAreNotShared() {
        AudioCacheMap map = new AudioCacheMap(null);
        // A URI the map has never seen has no path yet.
        assertEquals("", map.getPath(SONG));
        map.setFileName(SONG, map.createFileName(SONG));
        // A URI that already owns a name gets that same name back rather than a new one.
        assertEquals("song.mp3", map.createFileName(SONG));
        map.setFileName("http://b/song.mp3", map.createFileName("http://b/song.mp3"));
        // A second URI with the same last segment gets a number before the extension, e.g.
        // "song.mp3" becomes "song-1.mp3".
        assertEquals("song-1.mp3", map.getItem("http://b/song.mp3").fileName);
        // The name is built from the last path segment alone, so a third URI ending in song.mp3
        // gets "song-2.mp3".
        assertEquals("song-2.mp3", map.createFileName("http://c/x/song.mp3"));
    }

    @Test
    public void mergeKeepsCachedEntriesAndDeletesTheFileItDropsForGood() throws Exception {
        List<String> told = new ArrayList<>();
        // The listener logs each file the merge reports as "uri fileName success".
        AudioCacheMap mine = new AudioCacheMap((uri, path, success) -> told.add(uri + " " + new File(path).getName() + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        mine.setFileName("u1", "a.mp3");
        mine.setCached("u1", true);
        mine.setStatus("u2", CacheItem.Status.READY);
        theirs.setFileName("u1", "b.mp3");
        theirs.setCached("u1", true);
        theirs.setFileName("u2", "c.mp3");
        theirs.setCached("u2", true);
        theirs.setStatus("u3", CacheItem.Status.QUEUED);
        // b.mp3 sits in mine's directory so its removal by the merge can be checked.
        File dropped = new File(mine.getDirectory(), "b.mp3");
        dropped.getParentFile().mkdirs();
        assertTrue(dropped.createNewFile());

        // u1 is cached on both sides: mine keeps a.mp3, theirs' b.mp3 is deleted and reported
        // once; u2 is only READY in mine, so it takes theirs' cached c.mp3; u3 exists only in
        // theirs and comes over as QUEUED.
        mine.merge(theirs);
        assertEquals("a.mp3", mine.getItem("u1").fileName);
        assertEquals(Arrays.asList("u1 b.mp3 true"), told);
        assertFalse(dropped.exists());
        assertTrue(mine.isCached("u2"));
        assertEquals("c.mp3", mine.getItem("u2").fileName);
        assertEquals(CacheItem.Status.QUEUED, mine.getItem("u3").status);
    }

    @Test
    public void theFileFormReadsBackWholeAndRefusesOtherBytes() throws Exception {
        // A cached entry with progress 40, plus an entry still downloading that has no file name.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(SONG, "song.mp3");
        map.setCached(SONG, true);
        map.setProgress(SONG, 40);
        map.setStatus(SONG + "2", CacheItem.Status.DOWNLOADING);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));

        AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
        CacheItem item = read.getItem(SONG);
        // SONG never had a status set, yet it reads back as READY next to its name, cached flag
        // and progress.
        assertEquals(Arrays.asList("song.mp3", true, 40, CacheItem.Status.READY), Arrays.asList(item.fileName, item.cached, item.progress, item.status));
        assertEquals(CacheItem.Status.DOWNLOADING, read.getItem(SONG + "2").status);
        assertNull(read.getItem(SONG + "2").fileName);

        // The written bytes with the last 3 cut off must fail to read with an IOException.
        byte[] damaged = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 3);
        try {
            AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(damaged)), null);
            fail("read a damaged file");
        } catch (IOException expected) {
        }
        try {
            // Bytes of another form are refused with an IOException too.
            AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream("<html>".getBytes())), null);
            fail("read a file of another form");
        } catch (IOException expected) {
        }
    }
}
