/*
 * Passes track-loader results to the audio player activity: a loaded result goes with the stored
 * item to a static handler, and an error message is kept only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class AudioPlayerItemLoadCallback implements TrackLoader.LoadCallback {
	private final AudioplayerActivity owner;
	private final AudioItem audioItem;

	AudioPlayerItemLoadCallback(AudioplayerActivity audioPlayer, AudioItem audioItem) {
		this.owner = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoadResult(TrackResult result) {
		AudioplayerActivity.handleAudioLoadResult(owner, audioItem, result);
	}

	@Override
	public final void onLoadError(String error, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.trackLoadError = error;
		}
	}
}
