/*
 * Passes the result of loading one audio item back to the player: a successful load goes to
 * player.onTrackLoaded together with the item.
 */
package com.quatefen.sadsongs;

final class AudioItemLoadListener
    implements AudioLoader.LoadCallback {

    final Audioplayer_1591322947_1e59709ee9 player;
    final AudioItem audioItem;

    AudioItemLoadListener(Audioplayer_1591322947_1e59709ee9 player,
                          AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        player.onTrackLoaded(audioItem, result);
    }

    @Override
    public final void onFailed(String item, int error) {
        // Only error codes -3 and -1 record the item in player.failedTrack; any other code is
        // ignored.
        if (error == -3
            || error == -1) {
            player.failedTrack = item;
        }
    }
}
