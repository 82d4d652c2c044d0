/*
 * Passes a finished track load for one audio item back to the player. When loading fails with
 * error code -3 or -1, it stores the message in the player's errorMessage field; it ignores every
 * other error code.
 */
package com.quatefen.sadsongs;

final class AudioItemLoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_1591324532_e68036396c player;
    final AudioItem item;
    
    AudioItemLoadCallback(Audioplayer_1591324532_e68036396c player, AudioItem item)
    {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        Audioplayer_1591324532_e68036396c.access$3300(player, item, trackresult);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            player.errorMessage = s;
    }
}
