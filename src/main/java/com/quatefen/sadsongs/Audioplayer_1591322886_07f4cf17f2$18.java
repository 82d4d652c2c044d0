/*
 * Fallback that fills the activity's track fields for one AudioItem with only its title and path,
 * leaves artist, album, genre and comment empty, then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322886_07f4cf17f2$18 implements Runnable {
    final Audioplayer_1591322886_07f4cf17f2 activity;
    final AudioItem item;

    Audioplayer_1591322886_07f4cf17f2$18(Audioplayer_1591322886_07f4cf17f2 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591322886_07f4cf17f2.access$5300(activity);
        // Unlike the info callback, access$5500 runs here before the fields are written and before
        // trackInfoReady is set.
        Audioplayer_1591322886_07f4cf17f2.access$5500(activity);

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;

        Audioplayer_1591322886_07f4cf17f2.access$5100(activity);

        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
