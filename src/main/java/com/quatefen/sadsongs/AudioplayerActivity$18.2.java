/*
 * Task that switches the activity to the captured item with title, subtitle, text and description
 * all blanked, then shows dialog 2. Unlike the track-info callback, it refreshes player state
 * before it sets the new URL and metadata.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	AudioplayerActivity$18(AudioplayerActivity activity,
			AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopDownload();
		activity.updatePlayerState();
		activity.mCurrentAudioUrl = audioItem.url;
		activity.mTitle = "";
		activity.mSubtitle = "";
		activity.mText = "";
		activity.mDescription = "";
		activity.mCover = audioItem.cover;
		activity.updateCoverImageAsync();
		activity.mOriginalMetadata = true;
		activity.showDialog(2);
	}

}
