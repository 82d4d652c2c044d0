/*
 * Track-info callback bound to one item. It closes dialog 3, fills the player's title, tag fields
 * and path from the item and the info, marks the player ready and then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322834_fb6ebb3929$17 implements TrackInfoCallback {
    final Audioplayer_1591322834_fb6ebb3929 this$0;
    final AudioItem val$item;

    Audioplayer_1591322834_fb6ebb3929$17(Audioplayer_1591322834_fb6ebb3929 audioplayer_1591322834_fb6ebb3929, AudioItem audioitem) {
        this.this$0 = audioplayer_1591322834_fb6ebb3929;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1591322834_fb6ebb3929.access$5300(this.this$0);
        this.this$0.title = this.val$item.title;
        // Null info gives empty strings instead of leaving the artist, album and genre fields
        // holding an earlier track's values.
        if(trackInfo != null){
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        }else{
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.comment = "";
        this.this$0.path = this.val$item.path;
        Audioplayer_1591322834_fb6ebb3929.access$5100(this.this$0);
        // ready is set only after the title, tags and path are filled, and before access$5500 and
        // dialog 2.
        this.this$0.ready = true;
        Audioplayer_1591322834_fb6ebb3929.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
