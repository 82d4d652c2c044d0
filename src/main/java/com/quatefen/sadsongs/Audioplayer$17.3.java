/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, stops the lookup, fills
 * the player's info fields from the result, pauses playback and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer$17
    implements TrackInfoCallback
{

    Audioplayer$17(Audioplayer audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.removeDialog(3);
        audioplayer.stopLookup();
        audioplayer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left empty.
        if(trackinfo != null)
        {
            audioplayer.infoArtist = trackinfo.artist;
            audioplayer.infoAlbum = trackinfo.album;
            audioplayer.infoGenre = trackinfo.genre;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoPath = item.path;
        audioplayer.updateTrackInfo();
        audioplayer.showingTrackInfo = true;
        audioplayer.pausePlayback();
        audioplayer.showDialog(2);
    }

    final AudioItem item;
    final Audioplayer audioplayer;
}
