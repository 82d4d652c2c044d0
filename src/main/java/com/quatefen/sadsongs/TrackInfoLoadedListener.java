/*
 * Callback that closes dialog 3, hides progress, copies the item's title and path and the result's
 * artist, album and genre into the player, applies them, marks the info ready, refreshes the
 * controls and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audioplayer_1591323507_f204f8d485 player;
    final AudioItem item;

    TrackInfoLoadedListener(Audioplayer_1591323507_f204f8d485 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.hideProgress();
        this.player.trackTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre empty; the comment is
        // cleared in both cases.
        if (trackInfo != null) {
            this.player.trackArtist = trackInfo.artist;
            this.player.trackAlbum = trackInfo.album;
            this.player.trackGenre = trackInfo.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        this.player.applyTrackInfo();
        this.player.trackInfoReady = true;
        this.player.refreshControls();
        this.player.showDialog(2);
    }
}
