/*
 * Runnable that removes dialog 3, then shows dialog 2 with only the captured item's title and
 * description, leaving artist, album, genre and comment empty.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$18 implements Runnable {

	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$18(AudioPlayerActivity this0, AudioItem audioitem) {
		super();
		this.this$0 = this0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		AudioPlayerActivity.access$5300(this$0);
		// Unlike AudioPlayerActivity$17, access$5500 runs here before the fields are set, not
		// after trackInfoReady.
		AudioPlayerActivity.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoDescription = val$item.description;
		AudioPlayerActivity.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
