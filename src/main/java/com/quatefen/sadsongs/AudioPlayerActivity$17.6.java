/*
 * Handles track info for one item. It removes dialog 3 and resets playback state, then fills the
 * activity's info fields from the item and the info, leaving artist, album and year empty when the
 * info is null. It then refreshes the details, prepares playback and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$17 implements TrackInfoCallback {
	final AudioPlayerActivity activity;
	final AudioItem item;

	AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audio_item) {
		super();
		this.activity = activity;
		item = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		activity.removeDialog(3);

		AudioPlayerActivity.resetPlaybackState(activity);

		activity.infoTitle = item.title;
		if (track_info != null) {
			activity.infoArtist = track_info.artist;
			activity.infoAlbum = track_info.album;
			activity.infoYear = track_info.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;

		AudioPlayerActivity.refreshTrackDetails(activity);

		activity.showingTrackInfo = true;
		AudioPlayerActivity.prepareForPlay(activity);
		activity.showDialog(2);
	}
}
