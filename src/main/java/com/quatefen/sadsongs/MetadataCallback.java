/*
 * Applies loaded track metadata to the owner: dialog 3 is removed, artist and playlist position
 * come from the AudioItem, and album, title and year from the TrackInfo; then the player is
 * initialised, the track is marked loaded and dialog 2 is shown.
 */
package com.quatefen.sadsongs;

final class MetadataCallback implements TrackInfoCallback {
	final Audioplayer_1591324446_2006a4ffd2 owner;
	final AudioItem track;
	
	MetadataCallback(Audioplayer_1591324446_2006a4ffd2 audioplayer, AudioItem track) {
		this.owner = audioplayer;
		this.track = track;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.showTrackNumbersText();
		owner.artist = track.artist;

		if (trackInfo != null) {
			owner.album = trackInfo.album;
			owner.title = trackInfo.title;
			owner.year = trackInfo.year;
		}
		else
		{	owner.album = "";
			owner.title = "";
			owner.year = "";
		}
		
		owner.description = "";
		owner.playlistPosition = track.playlistPosition;

		owner.initMediaPlayer();
		owner.trackLoaded = true;
		
		owner.hideTrackNumbersText();
		owner.showDialog(2);
	}
}
