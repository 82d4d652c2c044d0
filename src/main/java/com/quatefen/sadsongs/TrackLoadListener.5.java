/*
 * Load callback bound to one player and audio item: a finished load goes to the player's static
 * onTrackInfoLoaded, and some status messages are kept as the player's error text.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements AudioLoader.LoadCallback {
    final Audioplayer_1591323507_f204f8d485 player;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1591323507_f204f8d485 player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        Audioplayer_1591323507_f204f8d485.onTrackInfoLoaded(this.player, this.item, result);
    }

    @Override
    public final void onMessage(String message, int status) {
        // Only statuses -3 and -1 store the message, overwriting any earlier one; all other
        // statuses are ignored.
        if (status == -3 || status == -1) {
            this.player.trackInfoError = message;
        }
    }
}
