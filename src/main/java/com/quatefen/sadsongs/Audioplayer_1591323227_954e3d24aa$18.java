/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323227_954e3d24aa$18 implements Runnable {
    final Audioplayer_1591323227_954e3d24aa activity;
    final AudioItem item;

    Audioplayer_1591323227_954e3d24aa$18(Audioplayer_1591323227_954e3d24aa activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591323227_954e3d24aa.clearTrackInfo(activity);
        // Unlike the track-info callback, refreshTitle runs here before the fields are filled and
        // before showingTrackInfo is set; artist, album, genre and comment are always blank.
        Audioplayer_1591323227_954e3d24aa.refreshTitle(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1591323227_954e3d24aa.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
