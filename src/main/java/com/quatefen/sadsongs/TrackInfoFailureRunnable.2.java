/*
 * Runs when track info could not be fetched: it closes the progress dialog and shows a long toast,
 * using the player as the Context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable {

    final Audioplayer_1591322947_1e59709ee9 player;

    TrackInfoFailureRunnable(Audioplayer_1591322947_1e59709ee9 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Dialog 3 shows track info progress
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
