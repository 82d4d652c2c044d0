/*
 * Shows dialog 2 for one AudioItem without any looked-up track info. It removes dialog 3, sets the
 * name and source from the item, sets every other track field to an empty string, and marks the
 * info as ready.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322253_a672748544$18 implements Runnable {
    final AudioItem val$currentItem;
    final Audioplayer_1591322253_a672748544 this$0;

    Audioplayer_1591322253_a672748544$18(Audioplayer_1591322253_a672748544 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$currentItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591322253_a672748544.access$5300(this.this$0);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled, not
        // after trackInfoReady is set.
        Audioplayer_1591322253_a672748544.access$5500(this.this$0);
        this.this$0.trackName = this.val$currentItem.name;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackComment = "";
        this.this$0.trackExtra = "";
        this.this$0.trackSource = this.val$currentItem.source;
        Audioplayer_1591322253_a672748544.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
