/*
 * Fallback that shows the track-info dialog with only the item's title and description, and
 * artist, album, genre and comment left blank.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324473_411a45206f$18 implements Runnable {
    final AudioItem val$item;

    final Audioplayer_1591324473_411a45206f this$0;

    Audioplayer_1591324473_411a45206f$18(final Audioplayer_1591324473_411a45206f audioplayer,
            final AudioItem audioitem) {
        super();
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1591324473_411a45206f.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, while the loaded-info callback calls
        // it after access$5100.
        Audioplayer_1591324473_411a45206f.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1591324473_411a45206f.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // Dialog 3 is already removed and all fields are set before dialog 2 opens.
        this$0.showDialog(2);
    }
}
