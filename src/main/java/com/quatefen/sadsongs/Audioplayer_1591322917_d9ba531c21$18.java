/*
 * Runnable that opens the same track-info display without loaded data. Title and description come
 * from the item, while album, artist, genre and comment are blanked. Unlike the callback in $17,
 * it calls access$5500 before filling the fields and setting showTrackInfo.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322917_d9ba531c21$18 implements Runnable {
    final AudioItem val$audioInfo;
    final Audioplayer_1591322917_d9ba531c21 this$0;

    Audioplayer_1591322917_d9ba531c21$18(Audioplayer_1591322917_d9ba531c21 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioInfo = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591322917_d9ba531c21.access$5300(this.this$0);
        Audioplayer_1591322917_d9ba531c21.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audioInfo.title;
        this.this$0.infoAlbum = "";
        this.this$0.infoArtist = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audioInfo.description;
        Audioplayer_1591322917_d9ba531c21.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
