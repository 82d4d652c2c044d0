/*
 * Callback that fills the player's track-info fields from the loaded metadata and the item, then
 * shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324473_411a45206f$17 implements TrackInfoCallback {
    final AudioItem val$item;

    final Audioplayer_1591324473_411a45206f this$0;

    Audioplayer_1591324473_411a45206f$17(final Audioplayer_1591324473_411a45206f audioplayer,
            final AudioItem audioitem) {
        super();
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackinfo) {
        // Dialog 3 is removed before any field is set, and dialog 2 is shown only after all of
        // them are set.
        this$0.removeDialog(3);
        Audioplayer_1591324473_411a45206f.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // Title and description always come from the item. If trackinfo is null, artist, album and
        // genre are blanked so values from an earlier track do not remain.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1591324473_411a45206f.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1591324473_411a45206f.access$5500(this$0);
        // showingTrackInfo is set before the dialog opens, so the dialog code sees it already
        // true.
        this$0.showDialog(2);
    }
}
