/*
 * Track-info callback that fills the activity's info fields for one AudioItem and then shows
 * dialog 2, after removing dialog 3.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323227_954e3d24aa$17 implements TrackInfoCallback {
    final Audioplayer_1591323227_954e3d24aa activity;
    final AudioItem item;

    Audioplayer_1591323227_954e3d24aa$17(Audioplayer_1591323227_954e3d24aa activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audioplayer_1591323227_954e3d24aa.clearTrackInfo(activity);
        activity.infoTitle = item.title;
        // Without track info, artist, album and genre are blank; the title and description always
        // come from the item, and the comment is always blank.
        if (null != trackinfo) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // All fields are set before updateTrackInfo, showingTrackInfo, refreshTitle and
        // showDialog(2) run.
        Audioplayer_1591323227_954e3d24aa.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1591323227_954e3d24aa.refreshTitle(activity);
        activity.showDialog(2);
    }
}
