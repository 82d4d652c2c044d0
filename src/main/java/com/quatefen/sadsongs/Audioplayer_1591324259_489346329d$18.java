/*
 * Shows track info from the item alone: it removes dialog 3, fills the source and description,
 * blanks artist, album, title and comment, and then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324259_489346329d$18 implements Runnable {
    final Audioplayer_1591324259_489346329d this$0;
    final AudioItem item;

    Audioplayer_1591324259_489346329d$18(final Audioplayer_1591324259_489346329d activity, final AudioItem item) {
        this$0 = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1591324259_489346329d.access$5300(this$0);
        Audioplayer_1591324259_489346329d.access$5500(this$0);
        this$0.infoSource = item.source;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoTitle = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1591324259_489346329d.access$5100(this$0);
        // infoReady is set only after every field is filled, just before the dialog opens.
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
