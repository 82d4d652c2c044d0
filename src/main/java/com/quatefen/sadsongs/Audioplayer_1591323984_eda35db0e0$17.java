/*
 * Track info callback for one AudioItem that removes dialog 3, fills the outer player's info
 * fields and then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323984_eda35db0e0$17 implements TrackInfoCallback
{

    final Audioplayer_1591323984_eda35db0e0 outer;
    final AudioItem audioItem;

    Audioplayer_1591323984_eda35db0e0$17(Audioplayer_1591323984_eda35db0e0 audioplayer_1591323984_eda35db0e0, AudioItem audioitem)
    {
    	outer=audioplayer_1591323984_eda35db0e0;
    	audioItem=audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1591323984_eda35db0e0.access$5300(outer);
        outer.infoTitle = audioItem.title;
        // Without track info, artist, album and year are set to empty strings rather than being
        // left as earlier values.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is always cleared, and the title and path always come from the AudioItem,
        // never from the track info.
        outer.infoComment = "";
        outer.infoPath = audioItem.path;
        Audioplayer_1591323984_eda35db0e0.access$5100(outer);
        outer.infoDialogRequested = true;
        Audioplayer_1591323984_eda35db0e0.access$5500(outer);
        outer.showDialog(2);
    }
}
