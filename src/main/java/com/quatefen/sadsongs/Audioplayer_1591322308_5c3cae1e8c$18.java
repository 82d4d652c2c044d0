/*
 * Runnable that opens the info dialog with no track data: for the captured AudioItem it keeps only
 * title and path, blanks artist, album, genre and comment, sets trackInfoShown and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322308_5c3cae1e8c$18 implements Runnable {
    final Audioplayer_1591322308_5c3cae1e8c this$0;
    final AudioItem val$item;

    Audioplayer_1591322308_5c3cae1e8c$18(Audioplayer_1591322308_5c3cae1e8c this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1591322308_5c3cae1e8c.access$5300(this$0);
        Audioplayer_1591322308_5c3cae1e8c.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1591322308_5c3cae1e8c.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
