/*
 * Shows dialog 2 for an item without looked-up info: the title and URL come from the item, and
 * artist, album, genre and extra are emptied.
 */
package com.quatefen.sadsongs;

final class TrackInfoRunnable implements Runnable
{
    final Audioplayer_1591323406_149510b456 activity;
    final AudioItem item;
    
    TrackInfoRunnable(final Audioplayer_1591323406_149510b456 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1591323406_149510b456.access$5300(this.activity);
        // Unlike TrackInfoCallback, this calls access$5500 before the fields are set and before
        // infoReady becomes true.
        Audioplayer_1591323406_149510b456.access$5500(this.activity);
        this.activity.itemTitle = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.extra = "";
        this.activity.itemUrl = this.item.url;
        Audioplayer_1591323406_149510b456.access$5100(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
