/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and path, clearing artist,
 * album, year and notes to empty strings. Unlike the track-info callback, it calls access$5500
 * before the fields are set rather than after.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324363_ae1399f00e$18 implements Runnable {
    
    final Audioplayer_1591324363_ae1399f00e outer;
    final AudioItem item;
    
    
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Audioplayer_1591324363_ae1399f00e.access$5300(outer);
    	Audioplayer_1591324363_ae1399f00e.access$5500(outer);
    	outer.trackTitle = this.item.title;
    	outer.trackArtist = "";
    	outer.trackAlbum = "";
    	outer.trackYear = "";
    	outer.trackNotes = "";
    	outer.trackPath = this.item.path;
    	Audioplayer_1591324363_ae1399f00e.access$5100(outer);
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
    
    Audioplayer_1591324363_ae1399f00e$18(
    		final Audioplayer_1591324363_ae1399f00e outer,
    		final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
        

}
