/*
 * Listener that hands a finished load for one item back to the player through access$3300, and
 * stores messages at levels -3 or -1 as the player's errorMessage.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322782_c70469031f$16 implements TrackInfoLoader.AudioLoadListener {
    
    final Audioplayer_1591322782_c70469031f player;
    final AudioItem item;
    
    Audioplayer_1591322782_c70469031f$16(final Audioplayer_1591322782_c70469031f audioplayer_1591322782_c70469031f, final AudioItem audioItem) {

        player = audioplayer_1591322782_c70469031f;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(final LoadResult aLoadResult) {

        Audioplayer_1591322782_c70469031f.access$3300(player, item, aLoadResult);
    }
    
    @Override
    public final void onMessage(final String aMessage, final int aLevel) {

        // Messages at any other level are dropped, and an earlier stored message is kept.
        if (aLevel == -3 || aLevel == -1) {
            player.errorMessage = aMessage;
        }
    }
}
