/*
 * Clears the activity's earlier dialogs and timer, then fills its info fields from the item alone,
 * with artist, album, genre and notes left blank, and shows dialog 2.
 */
package com.quatefen.sadsongs;

/**
 * Runnable to show track information without stream details.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1591322418_4e187157f3 activity;

	final AudioItem item;

	ShowTrackInfoRunnable(final Audioplayer_1591322418_4e187157f3 activity, final AudioItem item)
	{
		this.activity = activity;

		this.item = item;
	}

	public final void run()
	{
		activity.removeDialog(3);

		activity.removeTrackInfoDialog();

		activity.cancelTimer();
		
		activity.infoTitle = item.title;

		activity.infoArtist = "";
		
		// The chained assignment sets both genre and album to the empty string.
		activity.infoGenre = activity.infoAlbum = "";

		activity.infoNotes = "";

		activity.infoDescription = item.description;

		activity.setTrackDetails();

		activity.trackInfoDialogShown = true;
		
		activity.showDialog(2);
	}
}
