/*
 * Fallback that fills the activity's info fields with only the item's title and path, blanking the
 * rest, then marks the info as loaded and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323311_1a0b9e5f63$18 implements Runnable {

    final AudioItem audioItem;

    final Audioplayer_1591323311_1a0b9e5f63 activity;

    Audioplayer_1591323311_1a0b9e5f63$18(Audioplayer_1591323311_1a0b9e5f63 audioPlayerActivity, AudioItem audioItem) {
        activity = audioPlayerActivity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591323311_1a0b9e5f63.access$5300(activity);
        // Unlike the track-info callback, this calls the helper before the fields are filled.
        Audioplayer_1591323311_1a0b9e5f63.access$5500(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = audioItem.path;
        Audioplayer_1591323311_1a0b9e5f63.access$5100(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
