/*
 * Track-info callback for one AudioItem: on a reply it closes dialog 3, fills the instance's info
 * fields from the item and the TrackInfo, sets trackInfoShown, then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322308_5c3cae1e8c$17 implements TrackInfoCallback {
    final Audioplayer_1591322308_5c3cae1e8c this$0;
    final AudioItem val$item;

    Audioplayer_1591322308_5c3cae1e8c$17(Audioplayer_1591322308_5c3cae1e8c this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1591322308_5c3cae1e8c.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
        // strings rather than left from an earlier track.
        if (trackinfo != null) {
            this$0.infoArtist =trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // The comment field is always cleared; it is not taken from TrackInfo here.
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1591322308_5c3cae1e8c.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1591322308_5c3cae1e8c.access$5500(this$0);
        this$0.showDialog(2);
    }
}
