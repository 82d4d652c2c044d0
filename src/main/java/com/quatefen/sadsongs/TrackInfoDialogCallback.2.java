/*
 * Receives fetched track info and shows it in the player's media info dialog, combining the item's
 * title and description with the artist, album and year from the result.
 */
package com.quatefen.sadsongs;

final class TrackInfoDialogCallback
    implements TrackInfoCallback {

    final Audioplayer_1591322947_1e59709ee9 player;
    final AudioItem audioItem;

    TrackInfoDialogCallback(Audioplayer_1591322947_1e59709ee9 player,
                            AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 shows track info progress, dialog 2 the media info
        player.removeDialog(3);

        player.resetMediaInfo();

        player.mediaTitle = audioItem.title;

        // A null result leaves artist, album and year as empty strings rather than null, just as
        // when no info is fetched.
        if (trackInfo != null) {

            player.mediaArtist = trackInfo.artist;
            player.mediaAlbum = trackInfo.album;
            player.mediaYear = trackInfo.year;

        } else {

            player.mediaArtist = "";
            player.mediaAlbum = "";
            player.mediaYear = "";
        }

        player.mediaComment = "";
        player.mediaDescription = audioItem.description;

        player.updateMediaInfo();

        // Prepare media info
        player.mediaInfoChanged = true;

        // Called after the fields are set and the info is marked changed, just before dialog 2 is
        // shown.
        player.prepareMediaInfo();

        player.showDialog(2);
    }
}
