/*
 * Fallback Runnable that closes dialog 3 and opens dialog 2 with only the item's title and file
 * name, leaving the other track fields blank.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323355_818cf78493$18
    implements Runnable
{

    private Audioplayer_1591323355_818cf78493 outer;
    private AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1591323355_818cf78493.access$5300(outer);
        // Unlike the trackInfo callback, this accessor runs before the fields are filled.
        Audioplayer_1591323355_818cf78493.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackGenre = "";
        outer.trackFileName = item.fileName;
        Audioplayer_1591323355_818cf78493.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1591323355_818cf78493$18(Audioplayer_1591323355_818cf78493 audioplayer_1591323355_818cf78493, AudioItem avObject)
    {
        outer = audioplayer_1591323355_818cf78493;
        item = avObject;
    }
}
