/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323227_954e3d24aa$19 implements Runnable {
    final Audioplayer_1591323227_954e3d24aa activity;

    Audioplayer_1591323227_954e3d24aa$19(Audioplayer_1591323227_954e3d24aa activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
