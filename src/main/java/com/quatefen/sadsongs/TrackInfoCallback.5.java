/*
 * Fills the outer player's track detail fields once track info arrives. It removes dialog 3 and
 * ends the pending request, then copies the title and path from the audio item and the artist,
 * album and genre from the result. It then refreshes the display and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallback
implements TrackInfoHandler {
    final Audioplayer_1591324558_8150a27c18 outer;
    final AudioItem audioItem;

    TrackInfoCallback(Audioplayer_1591324558_8150a27c18 audioplayer_1591324558_8150a27c18, AudioItem audioItem) {
        this.outer = audioplayer_1591324558_8150a27c18;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.trackTitle = this.audioItem.title;
        // With null info, artist, album and genre become empty strings. The comment is always
        // empty.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackPath = this.audioItem.path;
        this.outer.updateTrackInfo();
        // The ready flag and the dialog reset come only after all fields are written and before
        // showDialog(2).
        this.outer.trackInfoReady = true;
        this.outer.resetTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
