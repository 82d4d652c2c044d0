/*
 * Passes audio load results to the activity: a successful load is handed over with the captured
 * item, while an error only stores its message in the activity, and only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$16 implements AudioLoader.AudioLoadListener {
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	AudioplayerActivity$16(AudioplayerActivity activity,
			AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult existingAudio) {
		activity.handleAudioLoaded(audioItem, existingAudio);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Any other error code is dropped without changing the activity.
		if (errorCode == -3 || errorCode == -1) {
			activity.mErrorMessage = errorMessage;
		}
	}

}
