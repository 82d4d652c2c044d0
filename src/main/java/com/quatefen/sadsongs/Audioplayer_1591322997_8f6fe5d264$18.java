/*
 * Opens dialog 2 in place of dialog 3, filled only with the item's title and description and with
 * every other info field left empty.
 */
package com.quatefen.sadsongs;

// Shows the track info dialog with only the audio item's own details.
final class Audioplayer_1591322997_8f6fe5d264$18 implements Runnable {
	final Audioplayer_1591322997_8f6fe5d264 outer;
	final AudioItem audioItem;

	Audioplayer_1591322997_8f6fe5d264$18(final Audioplayer_1591322997_8f6fe5d264 array, final AudioItem audioItem1) {
		outer = array;
		audioItem = audioItem1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1591322997_8f6fe5d264.access$5300(outer);
		// Unlike the track-info callback, access$5500 runs here before the info fields are filled.
		Audioplayer_1591322997_8f6fe5d264.access$5500(outer);
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		Audioplayer_1591322997_8f6fe5d264.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
	
}
