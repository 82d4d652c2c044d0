/*
 * Callback for resolving one audio item: a resolved result is handed, with the captured item, to
 * the captured player, and errors are kept only for some statuses.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324499_417552ace0$16 implements TrackResolver.LoadCallback {
    final Audioplayer_1591324499_417552ace0 this$0;
    final AudioItem val$a;

    Audioplayer_1591324499_417552ace0$16(Audioplayer_1591324499_417552ace0 audioplayer_1591324499_417552ace, AudioItem audioItem) {
        this.this$0 = audioplayer_1591324499_417552ace;
        this.val$a = audioItem;
    }

    @Override
    public final void onItemResolved(TrackResult trackResult) {
        Audioplayer_1591324499_417552ace0.access$3300(this.this$0, this.val$a, trackResult);
    }

    @Override
    public final void onItemError(String errorMessage, int status) {
        // Only statuses -1 and -3 store the message in trackErrorMessage; any other status drops
        // it.
        if (status == -1 || status == -3) {
            this.this$0.trackErrorMessage = errorMessage;
        }
    }
}
