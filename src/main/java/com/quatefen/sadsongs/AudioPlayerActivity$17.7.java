/*
 * Track-info callback for one captured item: it removes dialog 3, fills the activity's trackInfo
 * fields from the item and the returned info, marks them ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$17 implements com.quatefen.sadsongs.TrackInfoCallback {

	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$17(AudioPlayerActivity this0, AudioItem audioitem) {
		super();
		this.this$0 = this0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		AudioPlayerActivity.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows dialog 2, with empty artist, album and genre rather than an
		// error.
		if(trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoGenre = trackinfo.genre;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		AudioPlayerActivity.access$5100(this$0);
		this$0.trackInfoReady = true;
		AudioPlayerActivity.access$5500(this$0);
		this$0.showDialog(2);
	}
}
