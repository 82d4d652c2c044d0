/*
 * Listener that receives a TrackInfo lookup result and fills the info fields on the player
 * instance. It takes artist, album and genre from the result, and title and description from the
 * captured track item, then marks the info as ready and shows dialog 2 in place of dialog 3.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1591322444_9941107794 this$0;
    final AudioItem val$trackItem;

    TrackInfoCallback(Audioplayer_1591322444_9941107794 audioplayer_1591322444_9941107794, AudioItem audioItem) {
        this.this$0 = audioplayer_1591322444_9941107794;
        this.val$trackItem = audioItem;
    }

    @Override // com.quatefen.sadsongs.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1591322444_9941107794.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$trackItem.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$trackItem.description;
        Audioplayer_1591322444_9941107794.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audioplayer_1591322444_9941107794.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
