package com.quatefen.sadsongs;

import android.widget.Toast;

/* Implements a runnable that displays a "can't get track info" toast.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1591323890_52b1d4f059 player;

    ShowTrackInfoErrorRunnable(Audioplayer_1591323890_52b1d4f059 player) {
        this.player = player;
    }

    /**
     * Displays the "unable to get track info" toast.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the success paths.
        player.removeDialog(3);
        // The player serves as the Context for the toast.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
