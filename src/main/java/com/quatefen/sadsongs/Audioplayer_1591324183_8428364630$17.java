/*
 * When fetched track info arrives, fills the activity's info fields from it and from the captured
 * item, then replaces dialog 3 with dialog 2.
 */
package com.quatefen.sadsongs;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audioplayer_1591324183_8428364630$17 implements TrackInfoCallback 
{
  final Audioplayer_1591324183_8428364630 this$0;
  private final /* synthetic */ AudioItem val$audioItem;

    Audioplayer_1591324183_8428364630$17(final Audioplayer_1591324183_8428364630 activity, final AudioItem audioItem) 
    {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1591324183_8428364630.access$5300(this$0);
        this$0.infoTitle = this.val$audioItem.title;
        // A null result still opens the dialog: artist, album and year are set to empty strings
        // rather than keeping values from an earlier track.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment field is always cleared, because nothing here supplies one.
        this$0.infoComment = "";
        this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1591324183_8428364630.access$5100(this$0);
        // The flag is set before showDialog(2), so it is already true when the dialog opens.
        this$0.showingTrackInfo = true;
        Audioplayer_1591324183_8428364630.access$5500(this$0);
        this$0.showDialog(2);
    }
}
