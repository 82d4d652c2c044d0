/*
 * Track-info callback for one audio item. It removes dialog 3 and fills the activity's info
 * fields, taking title and description from the item and album, artist and genre from the loaded
 * TrackInfo. It then sets showTrackInfo and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322917_d9ba531c21$17 implements TrackInfoCallback {
    final AudioItem val$audioInfo;
    final Audioplayer_1591322917_d9ba531c21 this$0;

    Audioplayer_1591322917_d9ba531c21$17(Audioplayer_1591322917_d9ba531c21 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioInfo = audioItem;
    }

    @Override
    public final void onTrackInfoLoadComplete(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1591322917_d9ba531c21.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audioInfo.title;
        if (trackInfo != null) {
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoAlbum = "";
            this.this$0.infoArtist = "";
            this.this$0.infoGenre = "";
        }
        // The comment is cleared in both cases, and the description always comes from the audio
        // item rather than the TrackInfo.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioInfo.description;
        Audioplayer_1591322917_d9ba531c21.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        Audioplayer_1591322917_d9ba531c21.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
