/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, leaving artist,
 * album, genre and comment blank, then removes dialog 3 and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoTask implements Runnable
{
    final Audioplayer_1591323837_2adf0fdee9 activity;
    final AudioItem item;
    
    ShowTrackInfoTask(final Audioplayer_1591323837_2adf0fdee9 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1591323837_2adf0fdee9.onTrackInfoRequestFinished(this.activity);
        // Here the dialog is prepared before the fields are set, while TrackInfoLoadedCallback
        // prepares it after refreshTrackInfo.
        Audioplayer_1591323837_2adf0fdee9.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1591323837_2adf0fdee9.refreshTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
