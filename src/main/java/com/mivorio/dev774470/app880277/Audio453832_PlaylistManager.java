/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. Each result is kept in the static
 * currentPlaylist and announced by a local broadcast carrying a file name, playlist id or status.
 * The status lives in a volatile field and is copied into SharedPreferences, so static helpers
 * such as isExpanding can read it from any context. CANCEL is caught in onStartCommand on the main
 * thread, where it sets flags that the worker checks after loading or expanding. EXPAND builds a
 * new playlist from currentPlaylist and four string-array resources, and can save the result.
 */
package com.mivorio.dev774470.app880277;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453832_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev774470.app880277.Audio453832.PlaylistManager" + ".";
    }

    private static final String AUDIO_OBJECT_PREFS_FILE = "com.mivorio.dev774470.app880277.Audio453832.PlaylistManager";
    private static final String AUDIO_OBJECT_PREFS_STATUS = "STATUS";

    public Audio453832_PlaylistManager(){
        super("Audio453832_PlaylistManager");
    }

    // Reads and writes playlist files.
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Expands a loaded playlist.
    private volatile Playlist.PlaylistExpander playlistExpander;
    // A flag to signal to our loading & expanding thread that it should cancel its work
    private volatile boolean cancelled;

    // When loading or expanding has completed, the resulting playlist is stored in a static attribute, so the player can access it.
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every result and error goes out through this local broadcaster, so it must
     * not be used before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy and broadcastError read it while the worker thread changes it;
     * updateStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max age is set to zero, so a playlist loaded this way is accepted however old it is;
     * only an intent without the extra falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio453832_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME", filename);
        // MAX_AGE_MILLISECS has to be >= 0;
        // If zero, playlist age is not checked.
        intent.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file and passes it to the audio service.
     * @param filename name of the file to load from.
     * @param maxAgeInMillis maximum age of the saved playlist; if not positive, the age is not checked.
     * @return the loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        Playlist newPlaylist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this load cancelled while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader != null){
            try {
                // Taken before reading, so the time spent reading does not count toward the
                // playlist's age.
                long millisBeforeRead = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Returns without setting a status; onHandleIntent then checks the cancel flags
                // and otherwise reports whatever status is current.
                if(playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) return newPlaylist;
                // Example: a read starting at 10,000 ms with a saved timestamp of 4,000 gives an
                // age of 6,000, which is STALE under a limit of 5,000 and accepted with a limit of
                // 0. A timestamp later than the read start gives a negative age, which is also
                // stale when a limit is set.
                long millisLoadedPlaylist = millisBeforeRead - playlistLoader.timestamp;
                if (maxAgeInMillis > 0 && (millisLoadedPlaylist < 0 || millisLoadedPlaylist > maxAgeInMillis)) {
                    this.updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                newPlaylist = new Playlist(playlistLoader, this);
                this.updateStatus(PlaylistStatus.FRESH);
                // The audio service is told before onHandleIntent stores the playlist in
                // currentPlaylist.
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // can tell the two apart by the STATUS extra.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Replaces the shared playlist that EXPAND uses as its source and SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes to the app's private file storage. On success it sets SAVED and sends PLAYLIST_SAVED;
     * on failure it sets ERROR_SAVING and sends an ERROR broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist == null || filename == null || "".equals(filename)){
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader so the same class that reads files also writes it;
        // keeping it in the field lets onDestroy see a save in progress.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null) return;

        try {
            DataOutputStream outputStream = null;
            try {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;

                // Write file
                outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistLoader.write(outputStream);
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
            } catch (IOException e) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                // Rethrown so the outer handler reports the error once the finally block has
                // closed the stream.
                throw e;
            } finally {
                if (outputStream != null) {
                    // If flush or close fails, the exception also reaches the outer catch and
                    // reports ERROR_SAVING. The stream is closed even when flush fails.
                    try {
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVED);

        Intent message = new Intent();
        message.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(message);
    }

    /**
     * Sets the field, then commits synchronously to SharedPreferences, so a readStatus call made
     * afterwards from any context sees the new value. Every state change in the service goes
     * through here.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(AUDIO_OBJECT_PREFS_FILE, MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putString(AUDIO_OBJECT_PREFS_STATUS, newStatus.name());
        editor.commit();
    }
    /**
     * STATUS always holds the current status; the file name and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String failedFileName, String playlistId){
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.STATUS", status.name());
        if(failedFileName != null)intent.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME", failedFileName);
        if(playlistId != null)intent.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the stored status, not the field, so they work without a reference to a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be one of the enum's
     * names for valueOf to succeed.
     */
    private static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(AUDIO_OBJECT_PREFS_FILE, MODE_PRIVATE);
        if(prefs != null && prefs.contains(AUDIO_OBJECT_PREFS_STATUS)){
            status = PlaylistStatus.valueOf(prefs.getString(AUDIO_OBJECT_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running load, unless the playlist is being saved.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)){
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is still pending or running is cancelled; a finished one is left
        // alone.
        if(playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        // Each branch compares the full prefixed action; an unknown action matches no branch and
        // does nothing.
        if ((Audio453832_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
            // Stored as LOADING before the file name is checked, so isLoadingOrExpanding reports
            // true from the moment the intent is handled.
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME");
            final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

            // An absent or empty file name is rejected with ERROR_LOADING before any file is
            // opened.
            if(filename == null || "".equals(filename)){
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from the file.
            final Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillis);

            // Checked after loading because a CANCEL can arrive on the main thread at any time; a
            // playlist that has already loaded is then dropped and not published.
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // STATUS tells receivers why the load failed, such as NOT_FOUND, STALE or
            // ERROR_LOADING as set by loadPlaylist.
            if(newPlaylist == null)
            {
                // Broadcast a failed attempt to load the playlist
                Intent message = new Intent();
                message.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.STATUS", status.name());
                message.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(message);
                return;
            }

            if(newPlaylist != null) {
                Intent message = new Intent();
                message.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist itself is kept in a static field; only its id is broadcast.
                currentPlaylist = newPlaylist;
                message.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME", filename);
                message.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(message);
            }

        }else if ((Audio453832_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a later change to the static field does not affect this
            // expansion.
            final Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist == null){
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = sourcePlaylist.id;

            // The four ids name string arrays of files, titles, descriptions and track types; an
            // absent extra yields 0, so callers must supply all four.
            final int filesResId = intent.getIntExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String saveFilename = intent.getStringExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME");
            // A save is made only when the flag is set and the file name is not empty.
            final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            final Playlist newPlaylist;
            // The flag set by CANCEL is tested before any resources are read, so a cancelled
            // expansion does no work.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                Resources r = this.getResources();
                // The expander starts from the source's id and name and copies its title,
                // description, author and artwork, so the expanded playlist keeps the source's
                // details.
                if (r != null && (playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null) {
                    String[] songs = r.getStringArray(filesResId);
                    String[] names = r.getStringArray(titlesResId);
                    String[] subtitles = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);
                    playlistExpander.title = sourcePlaylist.title;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.author = sourcePlaylist.author;
                    playlistExpander.artwork = sourcePlaylist.artwork;
                    newPlaylist = playlistExpander.expand(songs, names, subtitles, trackTypes).build();
                } else {
                    newPlaylist = null;
                }
            }

            // Catches a cancel that arrived during expand; the result is dropped and the source's
            // playlist id is reported.
            if(playlistExpander != null && playlistExpander.isCancelled()){
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(newPlaylist != null) {
                 updateStatus(PlaylistStatus.EXPANDED);
                // The audio service receives the new playlist before the broadcast and before it
                // replaces currentPlaylist.
                AudioService.onPlaylistExpanded(newPlaylist);

                if(newPlaylist != null) {
                    Intent message = new Intent();
                    message.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist itself is kept in a static field; only its id is broadcast.
                    currentPlaylist = newPlaylist;
                    message.putExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(message);
                }

                // The save runs on the same worker thread after the broadcast, so
                // PLAYLIST_EXPANDED always comes before PLAYLIST_SAVED or a save error.
                if(saveAfterExpanding){
                    savePlaylist(newPlaylist, saveFilename);
                }
            }else{
                // Reached when no Resources object was available; the source's id is reported with
                // ERROR_EXPANDING.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }else if ((Audio453832_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing file name makes savePlaylist end in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev774470.app880277.PlaylistManager.extra.FILENAME"));
        }else if ((Audio453832_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    // A CANCEL intent is handled here, on the main thread, so that it takes effect while
    // onHandleIntent is still working on earlier intents.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand still queues the CANCEL intent, so onHandleIntent receives it later
        // and does nothing with it.
        if(intent != null && (Audio453832_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())){
            cancelled = true;
            // The loader is cancelled by setting its state directly and the expander through
            // cancel(); the worker checks both after its current step.
            if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null) playlistExpander.cancel();
            // Stops the service, after which onDestroy runs its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
