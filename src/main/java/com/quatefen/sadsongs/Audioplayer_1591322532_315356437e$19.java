/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591322532_315356437e audioplayer;
    
    TrackInfoErrorRunnable(Audioplayer_1591322532_315356437e localPlayer) {
        this.audioplayer = localPlayer;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
