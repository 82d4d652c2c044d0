/*
 * Load callback that passes a loaded track result for its captured item to the outer object's
 * access$3300. On failure, it keeps the error message only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322645_6727386f22$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591322645_6727386f22 outer;
    final AudioItem item;
    Audioplayer_1591322645_6727386f22$16(final Audioplayer_1591322645_6727386f22 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override public final void onLoaded(final TrackResult trackResult) {
        Audioplayer_1591322645_6727386f22.access$3300(this.outer, item, trackResult);
    }

    @Override public final void onError(final String errorMessage, final int errorCode) {
        // Any other error code is dropped, leaving lastErrorMessage as it was.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastErrorMessage = errorMessage;
                break;
        }
    }
}
