/*
 * Receives the result of a track info lookup for one item: it removes dialog 3 and cancels the
 * lookup, then fills artist, album and genre from the TrackInfo, or blanks them when it is null.
 * Title and description always come from the item and the comment is always blank. Unlike
 * ShowTrackInfoTask, it calls resetTrackInfoViews after applyTrackInfo and only then shows dialog
 * 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoListener implements TrackInfoCallback
{
    final AudioItem item;

    final Audioplayer_1591323556_d23f863fba outer;

    TrackInfoListener (Audioplayer_1591323556_d23f863fba audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;

        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {

        outer.removeDialog (3);

        Audioplayer_1591323556_d23f863fba.cancelTrackInfoLookup(outer);

        outer.infoTitle = item.title;

        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;

        Audioplayer_1591323556_d23f863fba.applyTrackInfo (outer);

        outer.showingTrackInfo = true;

        Audioplayer_1591323556_d23f863fba.resetTrackInfoViews (outer);

        outer.showDialog (2);
    }
}
