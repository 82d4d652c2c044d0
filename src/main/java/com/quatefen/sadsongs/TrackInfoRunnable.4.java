/*
 * Gives the same outcome as TrackInfoCallback with no info. It removes dialog 3 and ends the
 * request, then fills the title and path from the item and leaves artist, album, genre and comment
 * blank. It then marks the info ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoRunnable
implements Runnable {
    final Audioplayer_1591324558_8150a27c18 outer;
    final AudioItem audioItem;

    TrackInfoRunnable(Audioplayer_1591324558_8150a27c18 audioplayer_1591324558_8150a27c18, AudioItem audioItem) {
        this.outer = audioplayer_1591324558_8150a27c18;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        // Unlike TrackInfoCallback, this resets the dialog before the fields are written rather
        // than after.
        this.outer.resetTrackInfoDialog();
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.audioItem.path;
        this.outer.updateTrackInfo();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
