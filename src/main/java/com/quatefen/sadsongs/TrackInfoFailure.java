/*
 * Runnable run when track info could not be fetched. It closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audioplayer audioplayer;

    TrackInfoFailure(Audioplayer ap) {
        audioplayer = ap;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
