/*
 * Load callback tied to one audio item: a loaded track is passed with that item to the player, and
 * some status messages are kept as the player's load error message.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements AudioLoader.LoadCallback {
    final Audioplayer_1591322444_9941107794 this$0;
    final AudioItem val$item;

    TrackLoadListener(Audioplayer_1591322444_9941107794 audioplayer_1591322444_9941107794, AudioItem audioItem) {
        this.this$0 = audioplayer_1591322444_9941107794;
        this.val$item = audioItem;
    }

    @Override // com.quatefen.sadsongs.AudioLoader.LoadCallback
    public final void onTrackLoaded(TrackResult trackResult) {
        Audioplayer_1591322444_9941107794.access$3300(this.this$0, this.val$item, trackResult);
    }

    @Override // com.quatefen.sadsongs.AudioLoader.LoadCallback
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 record the message; any other code is ignored.
        if (i == -3 || i == -1) {
            this.this$0.loadErrorMessage = str;
        }
    }
}
