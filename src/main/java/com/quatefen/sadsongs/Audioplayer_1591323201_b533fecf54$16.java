/*
 * Receives the result of loading one AudioItem for the activity: a track result is passed with the
 * item to the activity's access$3300, while a failure stores its message in trackLoadError only
 * when the error code is -3 or -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323201_b533fecf54$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591323201_b533fecf54 activity;
    final AudioItem item;

    Audioplayer_1591323201_b533fecf54$16(final Audioplayer_1591323201_b533fecf54 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackResult result) {
        Audioplayer_1591323201_b533fecf54.access$3300(this.activity, this.item, result);
    }

    @Override
    public final void onFailure(String message, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.trackLoadError = message;
        }
    }
}
