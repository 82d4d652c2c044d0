/*
 * Fills the player's info fields from the audio item alone, title and path, leaving artist, album,
 * genre and description empty, then marks track info as showing and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioPlayerShowInfoTask implements Runnable {
    final Audioplayer_1591323649_858bd3eb0d player;
    final AudioItem audioItem;

    AudioPlayerShowInfoTask(Audioplayer_1591323649_858bd3eb0d audioPlayer, AudioItem item) {
        player = audioPlayer;
        audioItem = item;
    }

    @Override
    public final void run() {
        Audioplayer_1591323649_858bd3eb0d audioPlayer = player;
        AudioItem item = audioItem;
        audioPlayer.removeDialog(3);
        audioPlayer.updateInfoOverlay();
        // The playlist is rechunked here before the info fields are set, whereas
        // AudioPlayerInfoCallback does this after showingTrackInfo becomes true.
        audioPlayer.reChunkPlaylist();
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoDescription = "";
        audioPlayer.infoPath = item.path;
        audioPlayer.updateTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
