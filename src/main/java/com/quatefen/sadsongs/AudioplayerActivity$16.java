/*
 * Callback for loading one AudioItem. A successful load hands the item and its TrackResult to the
 * activity, while error codes -3 and -1 record the URI in lastFailedUri and other codes are
 * ignored.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$16 implements TrackLoader.LoadCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$playItem;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this$0 = activity;
        this.val$playItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        AudioplayerActivity.access$3300(this$0, this.val$playItem, trackResult);
    }

    @Override
    public final void onLoadError(String uri, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastFailedUri = uri;
        }
    }
}
