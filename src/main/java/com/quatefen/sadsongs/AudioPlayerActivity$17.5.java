/*
 * Track-info callback for one captured item: it dismisses dialog 3, fills the activity's title,
 * artist, album, year, notes and duration fields, then sets infoLoaded and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$17 implements TrackInfoCallback
{
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null trackInfo still opens dialog 2, with blank artist, album and year instead of an
        // error.
        if (trackInfo != null) {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.year = trackInfo.year;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        this$0.notes = "";
        this$0.duration = val$item.duration;
        AudioPlayerActivity.access$5100(this$0);
        this$0.infoLoaded = true;
        // Here access$5500 runs after infoLoaded is set, while the Runnable in
        // AudioPlayerActivity$18 calls it before filling any field.
        AudioPlayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }

}
