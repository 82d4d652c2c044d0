/*
 * Opens the info dialog for one item without lookup data: it closes dialog 3, stops the lookup and
 * pauses playback, then sets title and path, blanks the other fields and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer$18
    implements Runnable
{

    Audioplayer$18(Audioplayer audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.stopLookup();
        audioplayer.pausePlayback();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer audioplayer;
}
