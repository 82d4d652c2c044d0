/*
 * Builds the info dialog from the item's title and description plus artist, album and genre from
 * the returned track info, replacing dialog 3 with dialog 2.
 */
package com.quatefen.sadsongs;

// Shows the track info dialog once the track info for the audio item arrives.
final class Audioplayer_1591322997_8f6fe5d264$17 implements TrackInfoCallback {
	final Audioplayer_1591322997_8f6fe5d264 outer;
	final AudioItem audioItem;

	Audioplayer_1591322997_8f6fe5d264$17(final Audioplayer_1591322997_8f6fe5d264 array, final AudioItem audioItem1) {
		outer = array;
		audioItem = audioItem1;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1591322997_8f6fe5d264.access$5300(outer);
		outer.infoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and genre left empty.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always cleared, since neither the item nor the track info supplies one.
		outer.infoComment = "";
		outer.infoDescription = audioItem.description;
		Audioplayer_1591322997_8f6fe5d264.access$5100(outer);
		outer.trackInfoShown = true;
		Audioplayer_1591322997_8f6fe5d264.access$5500(outer);
		// The dialog is shown last, so it is built only after every info field and trackInfoShown
		// are set.
		outer.showDialog(2);
	}
	
}
