/*
 * Copies a track-info lookup result into the player's info fields and then shows dialog 2. Title
 * and path always come from the audio item captured at construction, and the player's views are
 * refreshed before showingTrackInfo is set.
 */
package com.quatefen.sadsongs;

final class AudioPlayerInfoCallback implements TrackInfoCallback {
    final Audioplayer_1591323649_858bd3eb0d player;
    final AudioItem audioItem;

    AudioPlayerInfoCallback(Audioplayer_1591323649_858bd3eb0d audioPlayer, AudioItem item) {
        player = audioPlayer;
        audioItem = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackInfo) {
        Audioplayer_1591323649_858bd3eb0d audioPlayer = player;
        AudioItem item = audioItem;
        audioPlayer.removeDialog(3);
        audioPlayer.updateInfoOverlay();
        audioPlayer.infoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and genre set to empty
        // strings so values from an earlier track are replaced.
        if (trackInfo != null) {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoGenre = trackInfo.genre;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoDescription = "";
        audioPlayer.infoPath = item.path;
        audioPlayer.updateTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.reChunkPlaylist();
        audioPlayer.showDialog(2);
    }
}
