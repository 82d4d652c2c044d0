/*
 * Load callback tied to one activity and audio item: a successful result goes to the activity's
 * static showTrackResult, and an error keeps its message only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$16 implements AudioLoader.LoadCallback {
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audio_item) {
		super();
		this.activity = activity;
		item = audio_item;
	}

	@Override
	public final void onLoaded(TrackResult trackResult) {
		AudioPlayerActivity.showTrackResult(activity, item, trackResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Error codes other than these two are ignored, and errorMessage keeps its earlier value.
		if (code == -3 || code == -1) {
			activity.errorMessage = message;
		}
	}
}
