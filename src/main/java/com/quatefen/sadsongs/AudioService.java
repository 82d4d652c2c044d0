/*
 * Keeps the playlist from whichever call came last in a volatile static field, so every thread
 * reads the latest one.
 */
package com.quatefen.sadsongs;

/**
 * The app's audio service: it is told which playlist the playlist service loaded or expanded.
 */
final class AudioService {

    // The playlist that was announced last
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
