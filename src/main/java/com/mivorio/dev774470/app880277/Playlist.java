package com.mivorio.dev774470.app880277;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An audio playlist: what it is and its tracks. PlaylistLoader reads and writes it in the app's
 * private files, PlaylistExpander builds it from resource arrays.
 */
public class Playlist {

    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String description;
    public final String author;
    public final String artwork;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String author,
            String artwork, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.author = author;
        this.artwork = artwork;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.title, loader.description, loader.author, loader.artwork,
                loader.tracks);
    }

    /**
     * Reads and writes a playlist file: a marker, the form's version, the time it was saved, the
     * playlist's fields and its tracks.
     */
    public static final class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        private static final int MAGIC = 0x504c5354;
        private static final int VERSION = 1;

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch, as read back by load.
         */
        long timestamp;
        private String id;
        private String name;
        private String title;
        private String description;
        private String author;
        private String artwork;
        private List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            artwork = playlist.artwork;
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name: FileNotFoundException when there is none,
         * IOException when it is not a playlist. A cancel while it reads stops it, the state
         * staying CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != MAGIC || in.readInt() != VERSION)
                    throw new IOException(filename + " is not a playlist");
                timestamp = in.readLong();
                id = readString(in);
                name = readString(in);
                title = readString(in);
                description = readString(in);
                author = readString(in);
                artwork = readString(in);
                int count = in.readInt();
                if (count < 0)
                    throw new IOException(filename + " is not a playlist");
                List<Track> read = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        return;
                    read.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                tracks = read;
                if (!isCancelled())
                    state = LoaderState.FINISHED;
            } catch (IOException e) {
                if (!isCancelled())
                    state = LoaderState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist with the time now as the time it was saved.
         */
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(System.currentTimeMillis());
            writeString(out, id);
            writeString(out, name);
            writeString(out, title);
            writeString(out, description);
            writeString(out, author);
            writeString(out, artwork);
            out.writeInt(tracks.size());
            for (Track track : tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        // A string that may be null: a flag, then the string where there is one.
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from resource arrays read in step: one track per file.
     */
    public static final class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        String title;
        String description;
        String author;
        String artwork;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One track per file; a title, description or type that its array lacks is null. A cancel
         * stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled())
                return this;
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled())
                    return this;
                tracks.add(new Track(files[i], itemOf(titles, i), itemOf(descriptions, i), itemOf(trackTypes, i)));
            }
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return this;
        }

        private static String itemOf(String[] array, int i) {
            return (i < array.length) ? array[i] : null;
        }

        public Playlist build() {
            return new Playlist(id, name, title, description, author, artwork, tracks);
        }
    }
}
