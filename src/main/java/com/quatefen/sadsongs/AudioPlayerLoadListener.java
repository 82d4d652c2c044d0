/*
 * Forwards a loader's result to the player's onLoaded, paired with the audio item captured at
 * construction; an error only updates the player's failedUrl.
 */
package com.quatefen.sadsongs;

final class AudioPlayerLoadListener implements AudioLoader.LoadCallback {
    final Audioplayer_1591323649_858bd3eb0d player;
    final AudioItem audioItem;

    AudioPlayerLoadListener(Audioplayer_1591323649_858bd3eb0d audioPlayer, AudioItem item) {
        player = audioPlayer;
        audioItem = item;
    }

    @Override
    public final void onLoaded(TrackResult track) {
        this.player.onLoaded(this.audioItem, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 remember the url
        if (errorCode != -3
                && errorCode != -1) {
            return;
        }
        // Other error codes leave any earlier failedUrl in place.
        this.player.failedUrl = url;
    }
}
