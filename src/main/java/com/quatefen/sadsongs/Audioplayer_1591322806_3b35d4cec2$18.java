/*
 * Fallback that fills the track fields from the audio item alone, leaving artist, album, genre and
 * comment empty, then marks the info ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322806_3b35d4cec2$18
	implements Runnable
{
	final Audioplayer_1591322806_3b35d4cec2 activity;
	final AudioItem audioItem;

	Audioplayer_1591322806_3b35d4cec2$18(Audioplayer_1591322806_3b35d4cec2 activity, 
		AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1591322806_3b35d4cec2.access$5300(this.activity);
		
		// Unlike the track-info callback, access$5500 runs here before the fields are filled and
		// before trackInfoReady is set.
		Audioplayer_1591322806_3b35d4cec2.access$5500(this.activity);
		
		this.activity.trackTitle = this.audioItem.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.audioItem.url;
		Audioplayer_1591322806_3b35d4cec2.access$5100(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
