/*
 * Fills the player activity's track fields from one item and its looked-up TrackInfo, then shows
 * dialog 2 in place of dialog 3.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audioplayer_1591323406_149510b456 activity;
    final AudioItem item;
    
    TrackInfoCallback(final Audioplayer_1591323406_149510b456 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1591323406_149510b456.access$5300(this.activity);
        this.activity.itemTitle = this.item.title;
        // A null TrackInfo leaves artist, album and genre as empty strings rather than null, and
        // extra is cleared in both cases.
        if (trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.genre = trackInfo.genre;
        }
        else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.extra = "";
        this.activity.itemUrl = this.item.url;
        Audioplayer_1591323406_149510b456.access$5100(this.activity);
        // infoReady is set only after every field and access$5100 have run, and before access$5500
        // and showDialog(2).
        this.activity.infoReady = true;
        Audioplayer_1591323406_149510b456.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
