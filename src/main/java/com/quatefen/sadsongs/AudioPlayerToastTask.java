/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the player
 * as the toast's context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class AudioPlayerToastTask implements Runnable {
    final Audioplayer_1591323649_858bd3eb0d player;

    AudioPlayerToastTask(Audioplayer_1591323649_858bd3eb0d audioPlayer) {
        player = audioPlayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
