/*
 * Once track info arrives, fills the activity's track fields for one AudioItem, then marks the
 * info ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322886_07f4cf17f2$17 implements TrackInfoCallback {
    final Audioplayer_1591322886_07f4cf17f2 activity;
    final AudioItem item;

    Audioplayer_1591322886_07f4cf17f2$17(Audioplayer_1591322886_07f4cf17f2 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1591322886_07f4cf17f2.access$5300(activity);

        activity.trackTitle = item.title;
        // A null info still completes the flow; artist, album and genre become empty strings, so
        // only the title and path carry values.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;

        Audioplayer_1591322886_07f4cf17f2.access$5100(activity);

        // trackInfoReady is set only after every field, path included, has been written, and
        // before access$5500 and dialog 2 run.
        activity.trackInfoReady = true;
        Audioplayer_1591322886_07f4cf17f2.access$5500(activity);
        activity.showDialog(2);
    }
}
