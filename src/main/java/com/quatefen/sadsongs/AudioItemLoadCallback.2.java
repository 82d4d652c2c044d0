package com.quatefen.sadsongs;

/**
 * Passes the result of loading an audio item on to the player.
 */
final class AudioItemLoadCallback implements AudioLoader.LoadCallback {

    final Audioplayer_1591323890_52b1d4f059 player;
    final AudioItem item;

    AudioItemLoadCallback(Audioplayer_1591323890_52b1d4f059 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Hands the loaded result to the player.
     *
     * @param result the result to update the player's state with.
     */
    @Override
    public final void onResult(TrackResult result) {
        player.onLoaded(item, result);
    }

    /*
     * Only the codes -3 and -1 are kept; their info is stored on the player.
     */
    @Override
    public final void onError(String info, int tag) {
        // Every other tag is ignored, and loadErrorInfo keeps whatever value it already had.
        if (tag == -3 || tag == -1) {
            player.loadErrorInfo = info;
        }
    }
}
