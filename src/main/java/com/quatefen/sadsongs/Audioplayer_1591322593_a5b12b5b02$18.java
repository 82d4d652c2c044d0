/*
 * Runs the same steps as the track-info callback but reads no info: artist, album, genre and
 * comment are all blank. The third static accessor call comes before the fields are set here,
 * whereas the callback makes it after setting ready.
 */
package com.quatefen.sadsongs;

/**
 * Shows the player dialog with only the item's title and source.
 */
final class Audioplayer_1591322593_a5b12b5b02$18 implements Runnable {
    final AudioItem val$a;
    final Audioplayer_1591322593_a5b12b5b02 this$0;

    Audioplayer_1591322593_a5b12b5b02$18(Audioplayer_1591322593_a5b12b5b02 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1591322593_a5b12b5b02.access$5300(this$0);
        Audioplayer_1591322593_a5b12b5b02.access$5500(this$0);
        this$0.title = val$a.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.source = val$a.source;
        Audioplayer_1591322593_a5b12b5b02.access$5100(this$0);
        this$0.ready = true;
        this$0.showDialog(2);
    }
}
