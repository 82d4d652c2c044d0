/*
 * Runnable that shows an item without track info. It removes dialog 3, resets and prepares
 * playback, takes the title and description from the item, and blanks artist, album, year and
 * comment. It then refreshes the details and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$18 implements Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audio_item) {
		super();
		this.activity = activity;
		item = audio_item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		AudioPlayerActivity.resetPlaybackState(activity);
		AudioPlayerActivity.prepareForPlay(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		AudioPlayerActivity.refreshTrackDetails(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
