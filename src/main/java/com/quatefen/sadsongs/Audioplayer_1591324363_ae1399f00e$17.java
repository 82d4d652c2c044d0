/*
 * Receives track info for one AudioItem, removes dialog 3, fills the outer object's track fields
 * and then shows dialog 2. A null info leaves artist, album and year as empty strings rather than
 * null, and notes are always cleared.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324363_ae1399f00e$17
    implements TrackInfoCallback {
        
        @Override
        public final void onTrackInfo(final TrackInfo info) {
            outer.removeDialog(3);
            Audioplayer_1591324363_ae1399f00e.access$5300(outer);
            // Title and path always come from the item, never from the info.
            outer.trackTitle = this.item.title;
            String s = "";
            String s2 = "";
            String s3 = "";
            if (info != null) {
                s = info.artist;
                s2 = info.album;
                s3 = info.year;
            }
            outer.trackArtist = s;
            outer.trackAlbum = s2;
            outer.trackYear = s3;
            outer.trackNotes = "";
            outer.trackPath = this.item.path;
            Audioplayer_1591324363_ae1399f00e.access$5100(outer);
            outer.showingTrackInfo = true;
            Audioplayer_1591324363_ae1399f00e.access$5500(outer);
            outer.showDialog(2);
        }
        
        final Audioplayer_1591324363_ae1399f00e outer;
        final AudioItem item;
        
        Audioplayer_1591324363_ae1399f00e$17(Audioplayer_1591324363_ae1399f00e outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }
}
