/*
 * Bridges an AudioLoader load result back to the owning player: track info is handed to loadTrack
 * with the requested track, and some errors record their text on the owner.
 */
package com.quatefen.sadsongs;

final class AudioTrackLoadCallback implements AudioLoader.LoadCallback {
	final Audioplayer_1591324446_2006a4ffd2 owner;
	final AudioItem track;
	
	AudioTrackLoadCallback(Audioplayer_1591324446_2006a4ffd2 audioplayer, AudioItem track) {
		this.owner = audioplayer;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackResult trackResult) { 
		owner.loadTrack(track, trackResult);
	}

	@Override
	public final void onLoadError(String statusText, int statusCode) {
		// Only status codes -3 and -1 store the text in owner.statusText; any other code is
		// ignored here.
		if (statusCode == -3 || statusCode == -1) { owner.statusText = statusText; }
	}
}
