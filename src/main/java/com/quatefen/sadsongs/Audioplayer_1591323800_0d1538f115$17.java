/*
 * Runs when track info arrives for one item: it removes dialog 3, copies the title and path from
 * the item and the other details from the info into the outer player's fields, then shows dialog
 * 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323800_0d1538f115$17 implements TrackInfoCallback {

    Audioplayer_1591323800_0d1538f115$17(
    		final Audioplayer_1591323800_0d1538f115 audioplayer,
    		final AudioItem item) {
    	this.outer = audioplayer;
    	this.item = item;
    }
    
    private final Audioplayer_1591323800_0d1538f115 outer;
	private final AudioItem item;

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1591323800_0d1538f115.access$5300(outer);
		
		outer.infoTitle = item.title;

		// A null info still opens the dialog, with empty artist, album and genre.
		if (info != null) {
			outer.infoArtist = info.artist; 
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		}else {
			outer.infoArtist = ""; 
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		
		outer.infoExtra = "";	
		outer.infoPath = item.path;

		Audioplayer_1591323800_0d1538f115.access$5100(outer);
		// The flag is set before access$5500 and showDialog(2) run.
		outer.showingTrackInfo = true;
		Audioplayer_1591323800_0d1538f115.access$5500(outer);
		outer.showDialog(2);
	}
}
