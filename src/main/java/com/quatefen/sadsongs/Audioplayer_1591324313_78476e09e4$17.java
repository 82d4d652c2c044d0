/*
 * When track info for one AudioItem arrives, removes dialog 3, takes title and description from
 * the item and artist, album and year from the TrackInfo, then marks trackInfoReady and shows
 * dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324313_78476e09e4$17 implements TrackInfoCallback {
    final Audioplayer_1591324313_78476e09e4 activity;
    final AudioItem item;

    Audioplayer_1591324313_78476e09e4$17(Audioplayer_1591324313_78476e09e4 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audioplayer_1591324313_78476e09e4.access$5300(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year empty instead.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment field is cleared on every call, whatever the TrackInfo holds.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1591324313_78476e09e4.access$5100(activity);
        activity.trackInfoReady = true;
        Audioplayer_1591324313_78476e09e4.access$5500(activity);
        activity.showDialog(2);
    }
}
