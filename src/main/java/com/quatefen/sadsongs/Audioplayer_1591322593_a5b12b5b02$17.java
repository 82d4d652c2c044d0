/*
 * Fills the player's track fields once info for one item arrives: it removes dialog 3, takes the
 * title and source from the item and the artist, album and genre from the info, then marks the
 * player ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

/**
 * Track info callback. Fills in the track details, using empty ones if no info was found,
 * and shows the player dialog.
 */
final class Audioplayer_1591322593_a5b12b5b02$17 implements TrackInfoCallback {
    final AudioItem val$a;
    final Audioplayer_1591322593_a5b12b5b02 this$0;

    Audioplayer_1591322593_a5b12b5b02$17(Audioplayer_1591322593_a5b12b5b02 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1591322593_a5b12b5b02.access$5300(this$0);
        this$0.title = val$a.title;
        // Null info gives blank fields, so values from an earlier track do not carry over.
        if (trackinfo != null) {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // The comment is always cleared, because the track info supplies none.
        this$0.comment = "";
        this$0.source = val$a.source;
        Audioplayer_1591322593_a5b12b5b02.access$5100(this$0);
        // ready is set only after every field has been filled in.
        this$0.ready = true;
        Audioplayer_1591322593_a5b12b5b02.access$5500(this$0);
        this$0.showDialog(2);
    }
}
