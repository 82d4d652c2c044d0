/*
 * Fills the owner's track fields from the AudioItem alone, blanking album, title, year and
 * description, then initialises the player, marks the track loaded and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class DefaultInfoRunnable implements Runnable {
	final Audioplayer_1591324446_2006a4ffd2 owner;
	final AudioItem track;
	
	DefaultInfoRunnable(Audioplayer_1591324446_2006a4ffd2 audioplayer, AudioItem track) {
		this.owner = audioplayer;
		this.track = track;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.showTrackNumbersText();
		owner.hideTrackNumbersText();
		owner.artist = track.artist;
		owner.album = "";
		owner.title = "";
		owner.year = "";
		owner.description = "";
		owner.playlistPosition = track.playlistPosition;

		owner.initMediaPlayer();
		// Set only after initMediaPlayer has run.
		owner.trackLoaded = true;

		owner.showDialog(2);
	}
}
