/*
 * Runnable that fills the track-info fields of its Audioplayer_1591322444_9941107794 instance from
 * the track item alone, marks the info as ready, and shows dialog 2 after removing dialog 3.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1591322444_9941107794 this$0;
    final AudioItem val$trackItem;

    ShowTrackInfoTask(Audioplayer_1591322444_9941107794 audioplayer_1591322444_9941107794, AudioItem audioItem) {
        this.this$0 = audioplayer_1591322444_9941107794;
        this.val$trackItem = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591322444_9941107794.access$5300(this.this$0);
        Audioplayer_1591322444_9941107794.access$5500(this.this$0);
        // Only the title and description come from the item; the other fields are blanked so
        // nothing from an earlier track remains.
        this.this$0.infoTitle = this.val$trackItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$trackItem.description;
        Audioplayer_1591322444_9941107794.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
