/*
 * Removes dialog 3 from the outer player and shows a long toast saying track info could not be
 * obtained, leaving the track fields unchanged.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoFailureRunnable
implements Runnable {
    final Audioplayer_1591324558_8150a27c18 outer;

    TrackInfoFailureRunnable(Audioplayer_1591324558_8150a27c18 audioplayer_1591324558_8150a27c18) {
        this.outer = audioplayer_1591324558_8150a27c18;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
