/*
 * Callback that fills the activity's track-info fields when a TrackInfo arrives: title and
 * description come from the AudioItem, artist, album and genre from the TrackInfo, and comment is
 * always blank. It then refreshes, prepares and shows dialog 2 after removing dialog 3.
 */
package com.quatefen.sadsongs;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audioplayer_1591323837_2adf0fdee9 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(final Audioplayer_1591323837_2adf0fdee9 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1591323837_2adf0fdee9.onTrackInfoRequestFinished(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1591323837_2adf0fdee9.refreshTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        Audioplayer_1591323837_2adf0fdee9.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
