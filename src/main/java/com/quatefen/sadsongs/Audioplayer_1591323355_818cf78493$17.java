/*
 * Track-info callback that closes dialog 3, fills the outer object's track fields from the item
 * and the returned info, marks them ready and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323355_818cf78493$17
    implements TrackInfoCallback
{

    private Audioplayer_1591323355_818cf78493 outer;
    private AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1591323355_818cf78493.access$5300(outer);
        outer.trackTitle = item.title;
        // A null result still leads to dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Genre is always blanked; it is never taken from trackInfo.
        outer.trackGenre = "";
        outer.trackFileName = item.fileName;
        Audioplayer_1591323355_818cf78493.access$5100(outer);
        // The ready flag is set only after every track field is filled, and before the last
        // accessor call and showDialog(2).
        outer.trackInfoReady = true;
        Audioplayer_1591323355_818cf78493.access$5500(outer);
        outer.showDialog(2);
    }

    Audioplayer_1591323355_818cf78493$17(Audioplayer_1591323355_818cf78493 audioplayer_1591323355_818cf78493, AudioItem avObject)
    {
        outer = audioplayer_1591323355_818cf78493;
        item = avObject;
    }
}
