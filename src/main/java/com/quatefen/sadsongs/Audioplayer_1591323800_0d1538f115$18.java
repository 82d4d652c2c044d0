/*
 * Fallback that opens the track-info dialog from the item alone: it removes dialog 3, clears
 * artist, album, genre and extra, keeps the item's title and path, and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323800_0d1538f115$18 implements Runnable {

    Audioplayer_1591323800_0d1538f115$18(
    		final Audioplayer_1591323800_0d1538f115 audioplayer,
    		final AudioItem item) {
    	this.outer = audioplayer;
    	this.item = item;
    	
    }
    
    private final Audioplayer_1591323800_0d1538f115 outer;
	private final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1591323800_0d1538f115.access$5300(outer);
		// Unlike the info-loaded callback, access$5500 runs here before the fields are filled and
		// before showingTrackInfo is set.
		Audioplayer_1591323800_0d1538f115.access$5500(outer);

		// fill the track info with what the item itself provides
		outer.infoTitle = item.title;
		
		outer.infoArtist = ""; 
		outer.infoAlbum ="";
		outer.infoGenre="";
		outer.infoExtra="";
		
		outer.infoPath = item.path;

		Audioplayer_1591323800_0d1538f115.access$5100(outer);
		outer.showingTrackInfo=true;
		outer.showDialog(2);
	}
}
