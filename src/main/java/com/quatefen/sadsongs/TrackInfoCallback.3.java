/*
 * Receives fetched track info for one audio item and loads it into the activity's track fields,
 * then shows the track dialog. A null result leaves artist, album and description empty, while the
 * title and URL still come from the item.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallback implements TrackInfoListener
{
    private final Audioplayer_1591323383_41ee104020 activity;
    private final AudioItem audioItem;

    TrackInfoCallback(final Audioplayer_1591323383_41ee104020 activity, final AudioItem audioItem) 
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 shows the progress of fetching track info, dialog 2 the track info itself.
        activity.removeDialog(3);
        activity.resetDialogState();
        activity.trackTitle = audioItem.title;
        if (trackInfo != null)
        {
          activity.trackArtist = trackInfo.artist;
          activity.trackAlbum = trackInfo.album;
          activity.trackDescription = trackInfo.description;
        }
        else
        {
          activity.trackArtist = "";
          activity.trackAlbum = "";
          activity.trackDescription = "";
        }
        activity.trackComment = "";
        final String livePlayURL = audioItem.livePlayUrl;
        activity.trackUrl = livePlayURL;
        activity.updateTrackDisplay();
        // Marked ready only after the display is updated, before the dialog is prepared and shown.
        activity.trackInfoReady = true;
        activity.prepareTrackDialog();
        activity.showDialog(2);
    }
}
