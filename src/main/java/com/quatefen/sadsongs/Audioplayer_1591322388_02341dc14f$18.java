/*
 * Shows the info dialog for one item when there is no lookup result: dialog 3 is removed, title
 * and description are taken from the item, and every other info field is cleared before dialog 2
 * is shown.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322388_02341dc14f$18 implements Runnable {

    final Audioplayer_1591322388_02341dc14f this$0;
    
    final AudioItem val$item;

    Audioplayer_1591322388_02341dc14f$18 (Audioplayer_1591322388_02341dc14f audioplayer, AudioItem item) {

        super();
        this$0 = audioplayer;
        val$item = item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1591322388_02341dc14f.access$5300(this$0);
        Audioplayer_1591322388_02341dc14f.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        // Clearing these keeps the artist, album, genre and comment of an earlier track out of the
        // dialog.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1591322388_02341dc14f.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);    
    }
}
