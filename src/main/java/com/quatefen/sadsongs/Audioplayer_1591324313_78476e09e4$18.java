package com.quatefen.sadsongs;

/**
 * Shows dialog 2 for one AudioItem without track details: after removing dialog 3 it keeps only
 * the item's title and description and blanks artist, album, year and comment.
 */
final class Audioplayer_1591324313_78476e09e4$18 implements Runnable {
    final Audioplayer_1591324313_78476e09e4 activity;
    final AudioItem item;

    Audioplayer_1591324313_78476e09e4$18(Audioplayer_1591324313_78476e09e4 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591324313_78476e09e4.access$5300(activity);
        // Unlike the TrackInfo callback, access$5500 runs here before the fields are filled and
        // trackInfoReady is set.
        Audioplayer_1591324313_78476e09e4.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1591324313_78476e09e4.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
