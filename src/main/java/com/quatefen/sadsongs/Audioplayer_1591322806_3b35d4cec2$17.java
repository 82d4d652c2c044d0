/*
 * When track info arrives, it closes dialog 3, fills the activity's track fields and shows dialog
 * 2. The title and URL always come from the audio item, while artist, album and genre come from
 * trackInfo, or are empty strings when it is null.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322806_3b35d4cec2$17
	implements TrackInfoCallback
{
	final Audioplayer_1591322806_3b35d4cec2 activity;
	final AudioItem audioItem;

	Audioplayer_1591322806_3b35d4cec2$17(Audioplayer_1591322806_3b35d4cec2 activity, 
		AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audioplayer_1591322806_3b35d4cec2.access$5300(this.activity);
		this.activity.trackTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackUrl = this.audioItem.url;
		Audioplayer_1591322806_3b35d4cec2.access$5100(this.activity);
		// trackInfoReady is set only after every track field has been filled, and before
		// access$5500 runs and dialog 2 appears.
		this.activity.trackInfoReady = true;
		Audioplayer_1591322806_3b35d4cec2.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
