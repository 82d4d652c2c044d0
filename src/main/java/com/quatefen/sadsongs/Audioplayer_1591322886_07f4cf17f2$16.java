/*
 * Load callback tied to one activity and AudioItem: a result goes to the activity through
 * access$3300 with that item, and only failure codes -3 and -1 store their message in
 * errorMessage.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322886_07f4cf17f2$16 implements AudioLoader.LoadCallback {
    final Audioplayer_1591322886_07f4cf17f2 activity;
    final AudioItem item;

    Audioplayer_1591322886_07f4cf17f2$16(Audioplayer_1591322886_07f4cf17f2 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audioplayer_1591322886_07f4cf17f2.access$3300(activity, item, result);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Any other failure code is dropped and leaves the activity unchanged.
        if (code == -3 || code == -1) {
            activity.errorMessage = message;
        }
    }
}
