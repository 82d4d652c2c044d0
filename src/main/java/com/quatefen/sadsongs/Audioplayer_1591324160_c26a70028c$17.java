/*
 * A track-info callback fills the player's detail fields for one item and opens dialog 2. It first
 * removes dialog 3 and calls access$5300.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324160_c26a70028c$17 implements TrackInfoCallback {
	
	final com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c outer;
	final com.quatefen.sadsongs.AudioItem item;

	Audioplayer_1591324160_c26a70028c$17(
			com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c audioplayer_1591324160_c26a70028c,
			com.quatefen.sadsongs.AudioItem audioItem) {
		
		this.outer = audioplayer_1591324160_c26a70028c;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo info) {
		
		outer.removeDialog(3);
		
		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$5300(outer);
		
		outer.dialogTitle = item.title;
		
		// A null info blanks artist, album and genre, while title and path still come from the
		// item.
		if (info != null) {
			outer.dialogArtist = info.artist;
			outer.dialogAlbum = info.album;
			outer.dialogGenre = info.genre;
		}
		else {
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogGenre = "";
		}

		// The year is always left empty, even when info is present.
		outer.dialogYear = "";
		
		outer.dialogPath = item.path;


		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$5100(outer);
		
		outer.trackInfoShown = true;
		
		// Here access$5500 runs after all the fields are set and trackInfoShown is true, just
		// before dialog 2 opens.
		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$5500(outer);
		outer.showDialog(2);
	}
}
