/*
 * Runnable for one AudioItem that removes dialog 3, fills the outer player's info fields with the
 * item's title and path, and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323984_eda35db0e0$18 implements Runnable
{

    final Audioplayer_1591323984_eda35db0e0 outer;
    final AudioItem audioItem;

    Audioplayer_1591323984_eda35db0e0$18(Audioplayer_1591323984_eda35db0e0 audioplayer_1591323984_eda35db0e0, AudioItem audioitem)
    {
    	outer=audioplayer_1591323984_eda35db0e0;
    	audioItem=audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1591323984_eda35db0e0.access$5300(outer);
        Audioplayer_1591323984_eda35db0e0.access$5500(outer);
        outer.infoTitle = audioItem.title;
        // No metadata is available on this path, so every field except title and path is empty.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = audioItem.path;
        Audioplayer_1591323984_eda35db0e0.access$5100(outer);
        outer.infoDialogRequested = true;
        outer.showDialog(2);
    }
}
