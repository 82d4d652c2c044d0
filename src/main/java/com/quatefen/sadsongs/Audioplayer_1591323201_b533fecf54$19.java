/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323201_b533fecf54$19 implements Runnable {
    final Audioplayer_1591323201_b533fecf54 activity;

    Audioplayer_1591323201_b533fecf54$19(final Audioplayer_1591323201_b533fecf54 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
