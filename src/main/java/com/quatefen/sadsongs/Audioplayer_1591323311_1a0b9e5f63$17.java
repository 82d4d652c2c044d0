/*
 * Track-info callback that closes dialog 3, fills the activity's info fields from the result and
 * the audio item, marks the info as loaded and then opens dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323311_1a0b9e5f63$17 implements TrackInfoCallback {

    final AudioItem audioItem;

    final Audioplayer_1591323311_1a0b9e5f63 activity;

    Audioplayer_1591323311_1a0b9e5f63$17(Audioplayer_1591323311_1a0b9e5f63 audioPlayerActivity, AudioItem audioItem) {
        activity = audioPlayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1591323311_1a0b9e5f63.access$5300(activity);
        activity.infoTitle = audioItem.title;
        // A null result blanks the artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment field is always blank, whatever the result holds.
        activity.infoComment = "";
        activity.infoPath = audioItem.path;
        Audioplayer_1591323311_1a0b9e5f63.access$5100(activity);
        // The loaded flag is set after the info fields are filled and before the final helper and
        // dialog call.
        activity.trackInfoLoaded = true;
        Audioplayer_1591323311_1a0b9e5f63.access$5500(activity);
        activity.showDialog(2);
    }
}
