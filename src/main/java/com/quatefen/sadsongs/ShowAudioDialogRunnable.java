package com.quatefen.sadsongs;

/**
 * Runnable to show the track info dialog without loaded track info.
 */
final class ShowAudioDialogRunnable implements Runnable {
	/** Outer object that has the field. */
	final AudioplayerActivity owner;
	/** Item being loaded. */
	final AudioItem item;

	/** Create ShowAudioDialogRunnable.
	 * @param owner Outer object.
	 * @param item Item being loaded.
	 */
	ShowAudioDialogRunnable(final AudioplayerActivity owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss the track info loading dialog
		owner.removeDialog(3);
		// Unlike AudioTrackInfoCallback, updateControls runs before showingTrackInfo becomes true.
		owner.saveTrackInfo();
		owner.updateControls();
		owner.infoTitle = item.title;
		// No track info was loaded, so these fields are shown blank.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoNotes = "";
		owner.infoDescription = item.description;
		owner.getMediaControllerProgress();
		owner.showingTrackInfo = true;
		// show the track info dialog
		owner.showDialog(2);
	}
}
