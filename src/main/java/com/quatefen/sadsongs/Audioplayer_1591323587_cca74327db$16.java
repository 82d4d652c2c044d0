/*
 * Load callback bound to one AudioItem: a successful result goes to the owner's onTrackLoaded with
 * that item, and a failure with code -3 or -1 records the path in failedPath.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323587_cca74327db$16 implements TrackLoader.LoadCallback {
    final Audioplayer_1591323587_cca74327db outer;
    final AudioItem item;

    Audioplayer_1591323587_cca74327db$16(Audioplayer_1591323587_cca74327db owner, AudioItem param) {
        outer = owner;
        item = param;
    }

    @Override
    public final void onLoaded(TrackResult result) {

        outer.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(String path, int errorCode) {
        // Any other error code leaves failedPath as it was, and no error reaches onTrackLoaded.
        if (errorCode == -3
                || errorCode == -1) {
            outer.failedPath = path;
        }
    }

}
