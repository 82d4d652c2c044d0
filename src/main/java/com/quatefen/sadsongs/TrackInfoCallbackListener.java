/*
 * Fills the activity's info fields from a track-info result, then closes the dialog with id 3 and
 * opens the audio info dialog with id 2. Title and path always come from the item; only artist,
 * album and genre come from the result.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallbackListener implements TrackInfoCallback {

	private static final int TRACK_INFO_DIALOG = 3;
	private static final int AUDIO_INFO_DIALOG = 2;

	final Audioplayer_1591322697_0dcee9a313 activity;
	final AudioItem item;

	TrackInfoCallbackListener(final Audioplayer_1591322697_0dcee9a313 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(TRACK_INFO_DIALOG);
		this.activity.hideLoadingIndicator();
		this.activity.infoTitle = this.item.title;
		// A null result still opens the dialog: artist, album and genre become empty strings, so
		// only title and path show.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.updateInfoFields();
		this.activity.showingInfo = true;
		this.activity.prepareInfoDialog();
		this.activity.showDialog(AUDIO_INFO_DIALOG);
	}
}
