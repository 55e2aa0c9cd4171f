package com.mivorio.dev774470.app880277;

/**
 * The audio player's side of the playlists: it keeps the playlist handed to it, loaded or
 * expanded by Audio453832_PlaylistManager, as the one to play.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
