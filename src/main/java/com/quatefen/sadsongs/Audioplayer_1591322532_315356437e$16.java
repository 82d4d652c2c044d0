/*
 * Callback that passes one item's loaded track result to the player's static handler, and keeps
 * the error message for certain load failures.
 */
package com.quatefen.sadsongs;

/*
  Passes the loaded track information of an item on to the player.
 */
final class AudioItemCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1591322532_315356437e audioplayer;
    final AudioItem item;
    
    AudioItemCallback(Audioplayer_1591322532_315356437e localPlayer, AudioItem currentItem) {
        this.audioplayer = localPlayer;
        this.item = currentItem;
    }
    
    @Override
    public final void onLoaded(TrackResult trackResult) {
        Audioplayer_1591322532_315356437e.handleTrackResult(this.audioplayer,
                this.item,
                trackResult);
    }

    @Override
    public final void onError(String message,
                               int result) {
        // Only codes -3 and -1 store the message on the player; any other code leaves
        // loadErrorMessage as it was.
        if (result == -3
                || result == -1) {
            this.audioplayer.loadErrorMessage = message;
        }
    }
}
