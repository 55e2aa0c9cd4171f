package com.mivorio.dev774470.app880277;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, by URI. The saver writes it and the loader reads it back
 * on their worker threads, so every member is synchronized.
 */
public class AudioCacheMap {

    public interface MapListener {
        /**
         * A file that the map dropped for good was deleted, or could not be.
         */
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Marks the file form; the version after it is the form's.
     */
    private static final int MAGIC = 0x41434d50;
    private static final int VERSION = 1;

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener listener;
    AudioCacheControl.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the URI's entry, or an empty one when it has none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.status = item.status;
            copy.cached = item.cached;
            copy.fileName = item.fileName;
            copy.progress = item.progress;
        }
        return copy;
    }

    /**
     * Tells statusListener when the status changes.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        AudioCacheControl.StatusListener toTell = null;
        synchronized (this) {
            CacheItem item = itemOf(uri);
            if (item.status != status) {
                item.status = status;
                toTell = statusListener;
            }
        }
        // told outside the lock, since the listener may read the map again
        if (toTell != null)
            toTell.onStatusChanged(uri, status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        itemOf(uri).cached = cached;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemOf(uri).progress = progress;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemOf(uri).fileName = fileName;
    }

    /**
     * The app's folder for cached audio.
     */
    public String getDirectory() {
        return new File(MivorioApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The folder plus the entry's file name, or "" when the entry has no file name.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * A file name for the URI, with its extension, that no other entry holds: "song.mp3", else
     * "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String createFileName(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isHeldByOther(candidate, uri); i++)
            candidate = base + "-" + i + extension;
        return candidate;
    }

    private boolean isHeldByOther(String fileName, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName))
                return true;
        }
        return false;
    }

    /**
     * Takes in the other map's entries. Where both have the URI, this map's entry stays only when
     * it is cached; otherwise the other's, with its status and file, takes its place. Where both are
     * cached in different files, the other's file is dropped for good: it is deleted and the
     * listener told.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
            String uri = entry.getKey();
            CacheItem their = entry.getValue();
            String droppedPath = null;
            synchronized (this) {
                CacheItem mine = items.get(uri);
                if (mine == null || !mine.cached) {
                    items.put(uri, their);
                } else if (mine.cached && their.cached && their.fileName != null
                        && !their.fileName.equals(mine.fileName)) {
                    droppedPath = new File(getDirectory(), their.fileName).getAbsolutePath();
                }
            }
            if (droppedPath != null) {
                boolean success = new File(droppedPath).delete();
                if (listener != null)
                    listener.onFileDeleted(uri, droppedPath, success);
            }
        }
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.fileName != null);
            if (item.fileName != null)
                out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote; an IOException when the stream does not hold that form.
     */
    public static AudioCacheMap read(DataInputStream in, MapListener listener) throws IOException {
        if (in.readInt() != MAGIC || in.readInt() != VERSION)
            throw new IOException("not an audio cache file");
        AudioCacheMap map = new AudioCacheMap(listener);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            if (in.readBoolean())
                item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown status in audio cache file", e);
            }
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
