/*
 * Receives load results for one captured AudioItem. onLoaded passes the item and its TrackResult
 * to access$3300 on the outer activity. onStatus keeps the message in errorMessage only when the
 * code is -3 or -1 and ignores every other code.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323672_2215e92434$16 implements AudioLoader.LoadCallback {
    final /* synthetic */ Audioplayer_1591323672_2215e92434 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audioplayer_1591323672_2215e92434$16(final Audioplayer_1591323672_2215e92434 audioplayer_1591323672_2215e92434, final AudioItem val$item) {
        this.this$0 = audioplayer_1591323672_2215e92434;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final TrackResult trackResult) {
        Audioplayer_1591323672_2215e92434.access$3300(this.this$0, this.val$item, trackResult);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.errorMessage = s;
        }
    }
}
