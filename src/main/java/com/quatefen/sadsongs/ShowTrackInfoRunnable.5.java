package com.quatefen.sadsongs;

/* Implements a runnable that sets player audio info, without track details,
 * and shows the track info dialog.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1591323890_52b1d4f059 player;
	final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1591323890_52b1d4f059 player, AudioItem item) {
        this.player = player;
	    this.item = item;
    }

    @Override
    public final void run() {

        player.removeDialog(3); // safe to call even if not visible
        player.hideProgress();
        // Controls are updated here before the fields are filled and before trackInfoReady is set.
        player.updateControls();

        // Only the item's name and details are shown, and every tag field is cleared.
        player.trackInfoName = item.name;
        player.trackInfoTitle = "";
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoComment = "";
        player.trackInfoDetails = item.details;
        player.applyTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }

}
