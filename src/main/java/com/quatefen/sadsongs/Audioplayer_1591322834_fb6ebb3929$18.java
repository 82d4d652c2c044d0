/*
 * Runnable doing the same fill-in as the track-info callback with no info at all: the title and
 * path come from the item, the tag fields are emptied, the player is marked ready and dialog 2 is
 * shown.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322834_fb6ebb3929$18 implements Runnable {
    final Audioplayer_1591322834_fb6ebb3929 this$0;
    final AudioItem val$item;

    Audioplayer_1591322834_fb6ebb3929$18(Audioplayer_1591322834_fb6ebb3929 audioplayer_1591322834_fb6ebb3929, AudioItem audioitem) {
        this.this$0 = audioplayer_1591322834_fb6ebb3929;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591322834_fb6ebb3929.access$5300(this.this$0);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled,
        // rather than after ready is set.
        Audioplayer_1591322834_fb6ebb3929.access$5500(this.this$0);
        this.this$0.title = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.path = this.val$item.path;
        Audioplayer_1591322834_fb6ebb3929.access$5100(this.this$0);
        this.this$0.ready = true;
        this.this$0.showDialog(2);
    }
}
