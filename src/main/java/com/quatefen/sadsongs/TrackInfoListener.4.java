/*
 * Passes loader callbacks for one audio item to the outer player. A finished load goes to
 * onTrackLoaded along with the item.
 */
package com.quatefen.sadsongs;

final class TrackInfoListener
implements Downloader.AudioLoadListener {
    final Audioplayer_1591324558_8150a27c18 outer;
    final AudioItem audioItem;

    TrackInfoListener(Audioplayer_1591324558_8150a27c18 audioplayer_1591324558_8150a27c18, AudioItem audioItem) {
        this.outer = audioplayer_1591324558_8150a27c18;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.outer.onTrackLoaded(this.audioItem, loadResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Messages with any other code are dropped, and loadMessage keeps only the last matching
        // one.
        if (code == -3 || code == -1) {
            this.outer.loadMessage = message;
        }
    }
}
