/*
 * Runnable that shows track info using only the item's own data: it removes dialog 3, cancels any
 * pending lookup, clears the info views, fills the title and description, blanks artist, album,
 * genre and comment, applies these values and then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoTask implements Runnable
{
    final AudioItem item;

    final Audioplayer_1591323556_d23f863fba outer;

    ShowTrackInfoTask (Audioplayer_1591323556_d23f863fba audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;

        item = audioItem;
    }

    @Override
    public final void run ()
    {
        outer.removeDialog (3);

        Audioplayer_1591323556_d23f863fba.cancelTrackInfoLookup (outer);

        Audioplayer_1591323556_d23f863fba.resetTrackInfoViews(outer);
        
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription  = item.description;
        Audioplayer_1591323556_d23f863fba.applyTrackInfo (outer);
        // Set before showDialog, so the flag is already true when the dialog is shown.
        outer.showingTrackInfo = true;
        outer.showDialog (2);
    }
}
