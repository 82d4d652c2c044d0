/*
 * Runnable that removes dialog 3 from the player and shows a long toast saying the track info
 * could not be read.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1591323507_f204f8d485 player;

    TrackInfoErrorTask(Audioplayer_1591323507_f204f8d485 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
