/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final AudioplayerActivity owner;

    TrackInfoErrorRunnable(AudioplayerActivity audioPlayer) {
        this.owner = audioPlayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
