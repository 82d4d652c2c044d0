/*
 * Fallback that shows dialog 2 for the captured item with only its title and path, leaving all
 * other track fields blank.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322645_6727386f22$18 implements Runnable {
    final Audioplayer_1591322645_6727386f22 outer;
    final AudioItem item;
    Audioplayer_1591322645_6727386f22$18(final Audioplayer_1591322645_6727386f22 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override public final void run() {
        outer.removeDialog(3);
        Audioplayer_1591322645_6727386f22.access$5300(this.outer);
        // Unlike the TrackInfoCallback version, access$5500 runs here before the fields are filled
        // and before trackInfoLoaded is set.
        Audioplayer_1591322645_6727386f22.access$5500(this.outer);
        outer.trackTitle = this.item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = this.item.path;
        Audioplayer_1591322645_6727386f22.access$5100(this.outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
