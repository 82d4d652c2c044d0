package com.quatefen.sadsongs;

/**
 * Callback receiving the track info of an audio item.
 */
final class AudioTrackInfoCallback implements TrackInfoCallback {
	/** Outer object holding this field. */
	final AudioplayerActivity owner;
	/** Item being loaded. */
	final AudioItem item;
	
	/**
	 * Create AudioTrackInfoCallback.
	 * @param owner Outer object
	 * @param item AudioItem being loaded
	 */
	AudioTrackInfoCallback(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dismiss the track info loading dialog
		owner.removeDialog(3);
		// Called before the info fields are overwritten below.
		owner.saveTrackInfo();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			// Missing track info leaves empty strings rather than nulls, so the dialog shows blank
			// fields.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoNotes = "";
		owner.infoDescription = item.description;
		owner.getMediaControllerProgress();

		// Set before updateControls so the controls reflect the dialog being shown.
		owner.showingTrackInfo = true;
		owner.updateControls();
		// show the track info dialog
		owner.showDialog(2);
	}
}
