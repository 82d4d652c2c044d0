package com.quatefen.sadsongs;

/* Fills the player's track info fields from the received track info
 * and shows the track info dialog. */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {

    final Audioplayer_1591323890_52b1d4f059 player;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audioplayer_1591323890_52b1d4f059 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }


    /**
     * Copies the track details into the player and shows them.
     *
     * @param trackInfo the TrackInfo object containing the audio details, may be null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        player.removeDialog(3); // safe to call even if not visible
        player.hideProgress();
        // Name and details come from the item, so they are filled even when trackInfo is null.
        player.trackInfoName = item.name;
        if (trackInfo != null) {
            player.trackInfoTitle = trackInfo.title;
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
        } else {
            // If no track info arrived, show empty values.
            player.trackInfoTitle = "";
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
        }
        // The comment is always cleared, because trackInfo does not supply one here.
        player.trackInfoComment = "";
        player.trackInfoDetails = item.details;
        player.applyTrackInfo();
        // Fields are filled and applied before trackInfoReady is set and the controls are updated.
        // The dialog is shown last.
        player.trackInfoReady = true;
        player.updateControls();
        player.showDialog(2);
    }

}
