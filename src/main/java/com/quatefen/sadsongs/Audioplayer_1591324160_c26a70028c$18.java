/*
 * A runnable that opens dialog 2 for one item with no track details. It shows the item's title and
 * path and leaves every other field empty.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324160_c26a70028c$18 implements Runnable {
	
	final com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c outer;
	final com.quatefen.sadsongs.AudioItem item;

	Audioplayer_1591324160_c26a70028c$18(
			com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c audioplayer_1591324160_c26a70028c,
			com.quatefen.sadsongs.AudioItem audioItem) {
		
		this.outer = audioplayer_1591324160_c26a70028c;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$5300(outer);
		// Unlike the track-info callback, access$5500 runs here before the fields are filled.
		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$5500(outer);
		
		// No track info available; show the item with empty fields.
		outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogGenre = "";
		
		outer.dialogYear = "";
		
		outer.dialogPath = item.path;
		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$5100(outer);
		
		outer.trackInfoShown = true;
		outer.showDialog(2);

	}
}
