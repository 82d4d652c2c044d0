/*
 * Load callback bound to one activity and AudioItem: it hands a result to the activity's static
 * handleTrackResult together with that item.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323227_954e3d24aa$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591323227_954e3d24aa activity;
    final AudioItem item;

    Audioplayer_1591323227_954e3d24aa$16(Audioplayer_1591323227_954e3d24aa activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audioplayer_1591323227_954e3d24aa.handleTrackResult(activity, item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the message on the activity; other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastErrorMessage = s;
        }
    }
}
