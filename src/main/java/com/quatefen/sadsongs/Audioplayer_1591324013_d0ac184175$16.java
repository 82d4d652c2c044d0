/*
 * Load callback that hands the result for the captured AudioItem to the activity's
 * handleLoadResult, and stores status messages with code -3 or -1 in lastErrorMessage.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324013_d0ac184175$16
implements AudioLoader.LoadCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1591324013_d0ac184175 this$0;

    Audioplayer_1591324013_d0ac184175$16(Audioplayer_1591324013_d0ac184175 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        this.this$0.handleLoadResult(this.val$item, trackResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Every other code is ignored, so lastErrorMessage keeps the latest -3 or -1 message.
        if (code != -3 && code != -1) return;
        this.this$0.lastErrorMessage = message;
    }
}
