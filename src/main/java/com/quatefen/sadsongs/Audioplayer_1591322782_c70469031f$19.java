/*
 * Runnable that removes dialog 3 from the player and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322782_c70469031f$19 implements Runnable {
    
    final Audioplayer_1591322782_c70469031f player;
    
    Audioplayer_1591322782_c70469031f$19(final Audioplayer_1591322782_c70469031f audioplayer_1591322782_c70469031f) {

        player = audioplayer_1591322782_c70469031f;
    }
    
    @Override
    public final void run() {

        player.removeDialog(3);
        // The player is passed as the Context, so the toast text comes from its resources.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
