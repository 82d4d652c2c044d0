package com.quatefen.sadsongs;

/**
 * Runnable used to show the track info dialog without retrieved track info.
 */
final class TrackInfoRunnable implements Runnable {
	private AudioItem item;
	
	final Audioplayer_1591322469_82664d2445 owner;
	
	/**
	 * Creates a new Runnable used to show the track info dialog.
	 * @param	owner	The Audioplayer_1591322469_82664d2445.
	 * @param	item	The AudioItem.
	 */
	 TrackInfoRunnable(final Audioplayer_1591322469_82664d2445 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoDialogCallback with no info, but prepareTrackInfoDialog runs
		// before the fields are set.
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackSummary = "";
		owner.trackExtraInfo = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
