/*
 * Fills the owner's track-info fields for one AudioItem once its TrackInfo arrives, then replaces
 * dialog 3 with dialog 2. Title and location always come from the item. Artist, album and genre
 * come from the TrackInfo, or are blank when it is null. The comment is always blank.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323260_69f7b95e28$17
    implements com.quatefen.sadsongs.TrackInfoCallback
{

    final Audioplayer_1591323260_69f7b95e28 owner;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackFields();
        owner.infoTitle = val$item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = val$item.location;
        owner.applyTrackFields();
        owner.trackInfoReady = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }

    Audioplayer_1591323260_69f7b95e28$17(Audioplayer_1591323260_69f7b95e28 audioplayer_1591323260_69f7b95e28, AudioItem audioitem)
    {
        owner = audioplayer_1591323260_69f7b95e28;
        val$item = audioitem;
    }
}
