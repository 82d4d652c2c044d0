/*
 * Copies track metadata into the Audioplayer when a track-info lookup returns. It closes dialog 3
 * and stops the pending track-info task. It then sets the title, artist, album, genre and
 * description and clears the extra message. Finally it marks the info ready, refreshes the
 * duration and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class ItemInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer audioplayer;

    ItemInfoCallback(Audioplayer ap, AudioItem i) {
        item = i;
        audioplayer = ap;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.removeTrackInfoTask();
        audioplayer.trackTitle = item.title;

        // A null result still completes the update, but with blank artist, album and genre, so
        // values from the previous track never remain.
        if (trackInfo != null) {
            audioplayer.trackArtist = trackInfo.artist;
            audioplayer.trackAlbum = trackInfo.album;
            audioplayer.trackGenre = trackInfo.genre;
        }
        else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }

        audioplayer.extraMsg = "";
        audioplayer.trackDescription = item.description;
        audioplayer.showOrHideExtraMsg();
        audioplayer.trackInfoReady = true;
        audioplayer.updateDuration();
        audioplayer.showDialog(2);
    }
}
