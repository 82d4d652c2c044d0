/*
 * Shows the media info dialog for an audio item using only the item's own title and description.
 * It closes dialog 3, resets the player's media fields, fills them with artist, album, year and
 * comment left blank, then marks the info changed and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoRunnable
    implements Runnable {

    final Audioplayer_1591322947_1e59709ee9 player;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1591322947_1e59709ee9 player,
                          AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 shows track info progress, dialog 2 the media info
        player.removeDialog(3);

        // Unlike TrackInfoDialogCallback, this calls prepareMediaInfo right after the reset,
        // before the fields are filled.
        player.resetMediaInfo();
        player.prepareMediaInfo();

        player.mediaTitle = audioItem.title;
        player.mediaArtist = "";
        player.mediaAlbum = "";
        player.mediaYear = "";
        player.mediaComment = "";
        player.mediaDescription = audioItem.description;

        player.updateMediaInfo();

        // Prepare media info
        player.mediaInfoChanged = true;

        player.showDialog(2);
    }
}
