/*
 * Listener that closes dialog 3 once track info arrives, fills the player's info fields from the
 * item and the result, and then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1591322532_315356437e audioplayer;
    final AudioItem item;
    
    TrackInfoCallback(Audioplayer_1591322532_315356437e localPlayer, AudioItem currentItem) {
        this.audioplayer = localPlayer;
        this.item = currentItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        Audioplayer_1591322532_315356437e.clearPendingTrackInfo(this.audioplayer);
        Audioplayer_1591322532_315356437e localPlayer = this.audioplayer;
        localPlayer.infoTitle = this.item.title;
        // A null result blanks artist, album and license, so values from an earlier track are not
        // shown again.
        if (trackInfo != null) {
            localPlayer.infoArtist = trackInfo.artist;
            localPlayer = this.audioplayer;
            localPlayer.infoAlbum = trackInfo.album;
            localPlayer.infoLicense = trackInfo.license;
        } else {
            localPlayer.infoArtist = "";
            localPlayer.infoAlbum = "";
            localPlayer.infoLicense = "";
        }
        localPlayer = this.audioplayer;
        // Comment is always cleared, and the description comes from the item rather than from the
        // track info.
        localPlayer.infoComment = "";
        localPlayer.infoDescription = this.item.description;
        Audioplayer_1591322532_315356437e.applyTrackInfo(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        Audioplayer_1591322532_315356437e.prepareTrackInfoDialog(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
