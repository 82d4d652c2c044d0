/*
 * Receives the track info for one AudioItem, fills the outer player's track fields from it and
 * from the item, and replaces dialog 3 with dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322253_a672748544$17 implements TrackInfoCallback {
    final AudioItem val$currentItem;
    final Audioplayer_1591322253_a672748544 this$0;

    Audioplayer_1591322253_a672748544$17(Audioplayer_1591322253_a672748544 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$currentItem = audioItem;
    }

    @Override // com.quatefen.sadsongs.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1591322253_a672748544.access$5300(this.this$0);
        this.this$0.trackName = this.val$currentItem.name;
        // A null trackInfo still leads to dialog 2; artist, album and comment are set to empty
        // strings, so no earlier values remain.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackComment = trackInfo.comment;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackComment = "";
        }
        this.this$0.trackExtra = "";
        this.this$0.trackSource = this.val$currentItem.source;
        Audioplayer_1591322253_a672748544.access$5100(this.this$0);
        // trackInfoReady is set only after every track field has been written, and access$5500
        // runs after it.
        this.this$0.trackInfoReady = true;
        Audioplayer_1591322253_a672748544.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
