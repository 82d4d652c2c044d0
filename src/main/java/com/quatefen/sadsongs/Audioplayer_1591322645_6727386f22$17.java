/*
 * Track-info callback that closes dialog 3, fills the outer object's track fields from the
 * captured item and the returned info, marks the info as loaded and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322645_6727386f22$17 implements TrackInfoCallback {
    final Audioplayer_1591322645_6727386f22 outer;
    final AudioItem item;
    Audioplayer_1591322645_6727386f22$17(final Audioplayer_1591322645_6727386f22 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1591322645_6727386f22.access$5300(this.outer);
        outer.trackTitle = this.item.title;
        // A null result blanks artist, album and year rather than leaving the previous track's
        // values showing.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The comment is always cleared, and the title and path always come from the item,
        // whatever the result.
        outer.trackComment = "";
        outer.trackPath = this.item.path;
        Audioplayer_1591322645_6727386f22.access$5100(this.outer);
        // The flag is set after access$5100 and before access$5500 and showDialog(2).
        outer.trackInfoLoaded = true;
        Audioplayer_1591322645_6727386f22.access$5500(this.outer);
        outer.showDialog(2);
    }
}
