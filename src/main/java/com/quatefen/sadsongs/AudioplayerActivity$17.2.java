/*
 * Callback run when track info arrives for the captured item: it closes dialog 3, stops any
 * download, and makes that item the activity's current audio. It then copies in the item's cover
 * and the received title, subtitle and text, refreshes the cover and player state, and opens
 * dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem audioItem;

	AudioplayerActivity$17(AudioplayerActivity activity,
			AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopDownload();
		activity.mCurrentAudioUrl = audioItem.url;
		// A null result blanks title, subtitle and text instead of keeping the previous track's
		// values.
		if (trackInfo == null) {
			activity.mTitle = "";
			activity.mSubtitle = "";
			activity.mText = "";
		} else {
			activity.mTitle = trackInfo.title;
			activity.mSubtitle = trackInfo.subtitle;
			activity.mText = trackInfo.text;
		}
		// The description is always cleared, whether or not track info came back.
		activity.mDescription = "";
		activity.mCover = audioItem.cover;
		activity.updateCoverImageAsync();
		activity.mOriginalMetadata = true;
		activity.updatePlayerState();
		activity.showDialog(2);
	}

}
