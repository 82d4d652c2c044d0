/*
 * Receives the result of an audio load for one item on behalf of the Audioplayer activity: a
 * success passes the item and its result to an activity helper, and an error records its message
 * only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324259_489346329d$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591324259_489346329d this$0;
    final AudioItem item;

    Audioplayer_1591324259_489346329d$16(final Audioplayer_1591324259_489346329d activity, final AudioItem item) {
        this$0 = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackResult trackResult) {
        Audioplayer_1591324259_489346329d.access$3300(this$0, item, trackResult);
    }
    
    @Override
    public final void onError(final String message, final int error) {
        if (error == -3 || error == -1) {
            this$0.lastErrorMessage = message;
        }
    }
}
