/*
 * Fills the activity's track-info fields for one item once TrackInfo arrives, then shows dialog 2.
 * Title and path always come from the item; artist, album and genre come from the TrackInfo, or
 * are blanked when it is null; the comment is always cleared.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323201_b533fecf54$17 implements TrackInfoCallback {
    final Audioplayer_1591323201_b533fecf54 activity;
    final AudioItem item;

    Audioplayer_1591323201_b533fecf54$17(final Audioplayer_1591323201_b533fecf54 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1591323201_b533fecf54.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1591323201_b533fecf54.access$5100(this.activity);
        // The flag is set before access$5500 and showDialog(2) run.
        this.activity.trackInfoShown = true;
        Audioplayer_1591323201_b533fecf54.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
