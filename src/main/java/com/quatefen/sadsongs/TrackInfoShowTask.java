/*
 * Runnable that shows dialog 2 for an item using only its title and path, with artist, album,
 * genre and comment left empty.
 */
package com.quatefen.sadsongs;

final class TrackInfoShowTask implements Runnable {
    final Audioplayer_1591323507_f204f8d485 player;
    final AudioItem item;

    TrackInfoShowTask(Audioplayer_1591323507_f204f8d485 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.hideProgress();
        // Here the controls are refreshed before the track fields and trackInfoReady are set, the
        // reverse of TrackInfoLoadedListener.
        this.player.refreshControls();
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackPath = this.item.path;
        this.player.applyTrackInfo();
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
