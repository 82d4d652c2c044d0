/*
 * Load callback for one AudioItem: it passes a loaded track result to the owner together with that
 * item.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324282_1de54712a6$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591324282_1de54712a6 owner;
    final AudioItem item;

    Audioplayer_1591324282_1de54712a6$16(Audioplayer_1591324282_1de54712a6 audioplayer_1591324282_1de54712a6, AudioItem audioItem) {
        this.owner = audioplayer_1591324282_1de54712a6;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        owner.handleTrackResult(this.item, trackResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message on the owner; all other codes are ignored.
        if (i == -3 || i == -1) {
            owner.trackErrorMessage = str;
        }
    }
}
