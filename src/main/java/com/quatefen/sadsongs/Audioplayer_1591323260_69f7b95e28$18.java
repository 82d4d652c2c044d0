/*
 * Shows dialog 2 for one AudioItem without any TrackInfo. Only the title and location come from
 * the item, and artist, album, genre and comment are blank. Unlike the TrackInfo callback,
 * prepareTrackDialog runs here before the fields are filled.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323260_69f7b95e28$18
    implements Runnable
{

    final Audioplayer_1591323260_69f7b95e28 owner;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackFields();
        owner.prepareTrackDialog();
        owner.infoTitle = val$item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = val$item.location;
        owner.applyTrackFields();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }

    Audioplayer_1591323260_69f7b95e28$18(Audioplayer_1591323260_69f7b95e28 audioplayer_1591323260_69f7b95e28, AudioItem audioitem)
    {
        owner = audioplayer_1591323260_69f7b95e28;
        val$item = audioitem;
    }
}
