/*
 * Callback for loading one AudioItem: it keeps the message of a -3 or -1 status report and hands
 * the item with its TrackResult to the outer player's access$3300 once loading finishes.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322253_a672748544$16 implements AudioLoader.LoadCallback {
    final AudioItem val$currentItem;
    final Audioplayer_1591322253_a672748544 this$0;

    Audioplayer_1591322253_a672748544$16(Audioplayer_1591322253_a672748544 audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$currentItem = audioItem;
    }

    @Override // com.quatefen.sadsongs.AudioLoader.LoadCallback
    public final void onStatus(String str, int i) {
        // Other status codes are dropped, so lastErrorMessage keeps the latest -3 or -1 message.
        if (i == -3 || i == -1) {
            this.this$0.lastErrorMessage = str;
        }
    }

    @Override // com.quatefen.sadsongs.AudioLoader.LoadCallback
    public final void onLoaded(TrackResult trackResult) {
        Audioplayer_1591322253_a672748544.access$3300(this.this$0, this.val$currentItem, trackResult);
    }
}
