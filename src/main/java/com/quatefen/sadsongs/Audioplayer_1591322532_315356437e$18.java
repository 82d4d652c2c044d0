/*
 * Runnable that shows the info dialog for an item using only its title and description, with
 * artist, album, license and comment set to empty strings.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1591322532_315356437e audioplayer;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audioplayer_1591322532_315356437e localPlayer, AudioItem currentItem) {
        this.audioplayer = localPlayer;
        this.item = currentItem;
    }

    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1591322532_315356437e.clearPendingTrackInfo(this.audioplayer);
        // Unlike the track info listener, this prepares the dialog before the info fields are
        // filled and before trackInfoShown is set.
        Audioplayer_1591322532_315356437e.prepareTrackInfoDialog(this.audioplayer);
        Audioplayer_1591322532_315356437e localPlayer = this.audioplayer;
        localPlayer.infoTitle = this.item.title;
        localPlayer.infoArtist = "";
        localPlayer.infoAlbum = "";
        localPlayer.infoLicense = "";
        localPlayer = this.audioplayer;
        localPlayer.infoComment = "";
        localPlayer.infoDescription = this.item.description;
        Audioplayer_1591322532_315356437e.applyTrackInfo(this.audioplayer);
        this.audioplayer.trackInfoShown = true;
        this.audioplayer.showDialog(2);
    }
}
