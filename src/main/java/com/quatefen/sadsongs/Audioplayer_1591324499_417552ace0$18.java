/*
 * Shows the track-info dialog when no info is loaded: only the item's title and description are
 * filled, and artist, album, year and comment are emptied.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324499_417552ace0$18 implements Runnable {
    final Audioplayer_1591324499_417552ace0 this$0;
    final AudioItem val$a;

    Audioplayer_1591324499_417552ace0$18(Audioplayer_1591324499_417552ace0 audioplayer_1591324499_417552ace, AudioItem audioItem) {
        this.this$0 = audioplayer_1591324499_417552ace;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591324499_417552ace0.access$5300(this.this$0);
        // Unlike the info-loaded callback, both outer calls here run before the fields are set
        // rather than around them.
        Audioplayer_1591324499_417552ace0.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audioplayer_1591324499_417552ace0.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
