/*
 * Opens the audio info dialog with only the item's title and path, clearing artist, album, genre
 * and comment, after closing dialog 3.
 */
package com.quatefen.sadsongs;

final class TrackInfoRunnable implements Runnable {

	private static final int TRACK_INFO_DIALOG = 3;
	private static final int AUDIO_INFO_DIALOG = 2;

	final Audioplayer_1591322697_0dcee9a313 activity;
	final AudioItem item;

	TrackInfoRunnable(final Audioplayer_1591322697_0dcee9a313 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(TRACK_INFO_DIALOG);
		this.activity.hideLoadingIndicator();
		// Here prepareInfoDialog runs before the fields are set, whereas TrackInfoCallbackListener
		// calls it after updateInfoFields.
		this.activity.prepareInfoDialog();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.updateInfoFields();
		this.activity.showingInfo = true;
		this.activity.showDialog(AUDIO_INFO_DIALOG);
	}
}
