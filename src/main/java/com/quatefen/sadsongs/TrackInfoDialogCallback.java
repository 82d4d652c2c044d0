package com.quatefen.sadsongs;

/**
 * Callback that shows the track info dialog when track info is retrieved.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
	private AudioItem item;
	
	final Audioplayer_1591322469_82664d2445 owner;
	
	/**
	 * Creates a new callback to be run when track info is retrieved.
	 * @param	owner	The Audioplayer_1591322469_82664d2445.
	 * @param	item 	The AudioItem.
	 */
	TrackInfoDialogCallback(final Audioplayer_1591322469_82664d2445 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackSummary = info.summary;
		} else {
			// Empty strings, not null, so that nothing from a previously shown track remains.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackSummary = "";
		}
		owner.trackExtraInfo = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		// All fields and views are set before the dialog is prepared and shown.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
