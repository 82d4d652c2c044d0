/*
 * Receives track info asynchronously, fills the activity's fields from it and the item, and shows
 * dialog 2; unlike ShowTrackInfoRunnable, the timer is cancelled only after the fields are set.
 */
package com.quatefen.sadsongs;

/**
 * Class to allow asynchronous stream information to be displayed.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audioplayer_1591322418_4e187157f3 activity;

	final AudioItem item;

	TrackInfoLoadCallback(final Audioplayer_1591322418_4e187157f3 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);

		activity.removeTrackInfoDialog();

		activity.infoTitle = item.title;

		// A null result leaves artist, album and genre empty, as ShowTrackInfoRunnable does.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else
		{
			activity.infoGenre = activity.infoAlbum = activity.infoArtist = "";
			
		}

		activity.infoNotes = "";

		activity.infoDescription = item.description;

		activity.setTrackDetails();

		activity.trackInfoDialogShown = true;
		
		activity.cancelTimer();

		activity.showDialog(2);
	}
}
