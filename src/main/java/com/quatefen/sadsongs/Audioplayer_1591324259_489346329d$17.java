/*
 * Fills the activity's track-info fields for one item when the info arrives, then marks the info
 * as ready and shows dialog 2 after dialog 3 is removed; the source and description come from the
 * item, and the comment is always blank.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324259_489346329d$17 implements TrackInfoCallback {
    final Audioplayer_1591324259_489346329d this$0;
    final AudioItem item;

    Audioplayer_1591324259_489346329d$17(final Audioplayer_1591324259_489346329d activity, final AudioItem item) {
        this$0 = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	this$0.removeDialog(3);
        Audioplayer_1591324259_489346329d.access$5300(this$0);
        this$0.infoSource = item.source;
        // A null result still opens the dialog, with artist, album and title blanked instead of
        // keeping values from an earlier item.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoTitle = trackInfo.title;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoTitle = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1591324259_489346329d.access$5100(this$0);
        this$0.infoReady = true;
        Audioplayer_1591324259_489346329d.access$5500(this$0);
        this$0.showDialog(2);
    }
}
