/*
 * Fills the activity's track fields from the audio item alone, with empty artist, album,
 * description and comment, then shows the track dialog.
 */
package com.quatefen.sadsongs;

final class TrackInfoUpdater implements Runnable
{
    private final Audioplayer_1591323383_41ee104020 activity;
    private final AudioItem audioItem;

    TrackInfoUpdater(final Audioplayer_1591323383_41ee104020 activity, final AudioItem theAudioItem) 
    {
        this.activity = activity;
        this.audioItem = theAudioItem;
    }

    @Override
    public void run()
    {
        // Dialog 3 shows the progress of fetching track info, dialog 2 the track info itself.
        activity.removeDialog(3);
        activity.resetDialogState();
        // Runs before the track fields below are assigned, the reverse of the order in
        // TrackInfoCallback.
        activity.prepareTrackDialog();
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackDescription = "";
        activity.trackComment = "";
        activity.trackUrl = audioItem.livePlayUrl;
        activity.updateTrackDisplay();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
