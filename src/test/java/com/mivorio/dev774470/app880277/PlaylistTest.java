/*
 * Calls the playlist manager service's worker method directly with action intents and checks the
 * broadcasts it sends, the current playlist it leaves behind and the files it writes. setUp
 * creates the service, listens for its five broadcast actions, sets a small playlist with id shiv
 * as current and clears AudioService.playlist, so each test can see whether the manager hands its
 * result on. handle() runs one intent, delivers the broadcasts by idling the main looper and folds
 * them into one string. The status readers are checked against values written straight into the
 * service's preferences.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action and broadcast names are this prefix plus action. or broadcast. and a name; extra
     * names start with EXTRA instead.
     */
    static final String PREFIX = "com.mivorio.dev774470.app880277.Audio453832.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev774470.app880277.PlaylistManager.extra.";

    private Audio453832_PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        // Only create() is called, so nothing is queued; each test calls onHandleIntent itself, on
        // the test thread, one intent at a time.
        manager = Robolectric.buildService(Audio453832_PlaylistManager.class).create().get();
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander("shiv", "Shiv Chalisa");
        source.title = "Chalisa";
        source.author = "Tulsidas";
        Audio453832_PlaylistManager.setCurrentPlaylist(source.build());
        // Cleared so assertSame can prove that a load or an expand hands its playlist to
        // AudioService.
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        // Unregisters the receivers so this test's listener does not keep collecting once the test
        // ends.
        broadcasts.unregister();
    }

    // Handles the intent as the service's worker does, then delivers the broadcasts.
    private String handle(Intent intent) {
        // Cleared first so the result describes only this intent.
        broadcasts.received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The result is the list of received actions, a space, and the STATUS extra of the first
        // broadcast. An absent extra prints as null, so an expand that also saves gives
        // "[PLAYLIST_EXPANDED, PLAYLIST_SAVED] null", while a failure gives, for instance,
        // "[ERROR] ERROR_SAVING".
        return broadcasts.actions() + " " + (broadcasts.received.isEmpty() ? "" : broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expand() {
        // The four resource ids name parallel string arrays, so entry i of each gives track i's
        // file, title, description and type.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio453832_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio453832_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio453832_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio453832_playlist_track_types);
    }

    private Intent save(String filename) {
        return new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void expandMakesOneTrackAFileAndSavesAfter() {
        // SAVE_AFTER_EXPANDING makes one intent expand and then save under FILENAME, which gives
        // two broadcasts in that order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] null",
                handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "shiv.playlist")));
        assertEquals("shiv", broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio453832_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        Playlist.Track second = expanded.tracks.get(1);
        // The second track takes the second entry of each array.
        assertEquals(Arrays.asList("audio/track_2.mp3", "Track 2", "The second track.", "audio"),
                Arrays.asList(second.file, second.title, second.description, second.trackType));
        // Expanding keeps the fields of the playlist it started from, such as the author.
        assertEquals("Tulsidas", expanded.author);
        assertSame(expanded, AudioService.playlist);
        // The file is written to the service's private files directory, where getFileStreamPath
        // looks.
        assertTrue(manager.getFileStreamPath("shiv.playlist").exists());

        Audio453832_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, and that is reported as an ERROR
        // broadcast.
        assertEquals("[ERROR] ERROR_EXPANDING", handle(expand()));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhatIsMissing() {
        assertEquals("[PLAYLIST_SAVED] null", handle(save("shiv.playlist")));
        // An empty filename fails the save, and so does saving when no playlist is current.
        assertEquals("[ERROR] ERROR_SAVING", handle(save("")));
        Audio453832_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR] ERROR_SAVING", handle(save("shiv.playlist")));
    }

    @Test
    public void aSavedPlaylistLoadsBackWholeAndFresh() {
        handle(expand());
        Playlist saved = Audio453832_PlaylistManager.getCurrentPlaylist();
        handle(save("shiv.playlist"));
        Audio453832_PlaylistManager.setCurrentPlaylist(null);

        // buildLoadIntent builds the load action for a file name. The loaded playlist is a new
        // object, equal field by field to the saved one, and it becomes both the current playlist
        // and AudioService's.
        assertEquals("[PLAYLIST_LOADED] null", handle(Audio453832_PlaylistManager.buildLoadIntent(manager, "shiv.playlist")));
        assertEquals("shiv", broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio453832_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertSame(loaded, AudioService.playlist);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.title, saved.description, saved.author, saved.artwork),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.description, loaded.author, loaded.artwork));
        assertEquals(saved.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < saved.tracks.size(); i++)
            assertEquals(Arrays.asList(saved.tracks.get(i).file, saved.tracks.get(i).title, saved.tracks.get(i).description, saved.tracks.get(i).trackType),
                    Arrays.asList(loaded.tracks.get(i).file, loaded.tracks.get(i).title, loaded.tracks.get(i).description, loaded.tracks.get(i).trackType));
    }

    @Test
    public void loadRefusesStaleMissingDamagedAndUnnamedFiles() throws Exception {
        handle(save("shiv.playlist"));
        // Sleeping 20 ms of real time and advancing the looper 20 ms makes the file older than the
        // 10 ms MAX_AGE_MILLISECS allowed below, whichever clock the manager reads.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent stale = Audio453832_PlaylistManager.buildLoadIntent(manager, "shiv.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", handle(stale));
        // An absent file and unreadable content both report PLAYLIST_NOT_LOADED, each with its own
        // status, while an empty name gives an ERROR broadcast instead.
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", handle(Audio453832_PlaylistManager.buildLoadIntent(manager, "none.playlist")));

        // Writes text the loader cannot parse into a file it will find.
        try (FileOutputStream out = manager.openFileOutput("damaged.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist at all".getBytes());
        }
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", handle(Audio453832_PlaylistManager.buildLoadIntent(manager, "damaged.playlist")));
        assertEquals("[ERROR] ERROR_LOADING", handle(Audio453832_PlaylistManager.buildLoadIntent(manager, "")));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        handle(save("shiv.playlist"));
        // CANCEL comes through onStartCommand, as startService would deliver it, before the work
        // intents; the load and the expand that follow then report cancelled instead of running.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        assertEquals("[ERROR] CANCELLED_LOADING", handle(Audio453832_PlaylistManager.buildLoadIntent(manager, "shiv.playlist")));
        assertEquals("[ERROR] CANCELLED_EXPANDING", handle(expand()));
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        handle(save("shiv.playlist"));
        // After a finished save, the stored status is neither saving nor expanding.
        assertFalse(Audio453832_PlaylistManager.isSavingOrExpanding(manager));
        // commit() writes synchronously, so the status readers see the new STATUS at once.
        manager.getSharedPreferences("com.mivorio.dev774470.app880277.Audio453832.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio453832_PlaylistManager.isExpanding(manager));
        assertTrue(Audio453832_PlaylistManager.isLoadingOrExpanding(manager));
        assertTrue(Audio453832_PlaylistManager.isSavingOrExpanding(manager));
        manager.getSharedPreferences("com.mivorio.dev774470.app880277.Audio453832.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // LOADING counts for isLoadingOrExpanding but not for isExpanding.
        assertFalse(Audio453832_PlaylistManager.isExpanding(manager));
        assertTrue(Audio453832_PlaylistManager.isLoadingOrExpanding(manager));
    }
}
