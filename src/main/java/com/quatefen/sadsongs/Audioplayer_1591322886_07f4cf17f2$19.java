/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, without
 * touching any track fields.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322886_07f4cf17f2$19 implements Runnable {
    final Audioplayer_1591322886_07f4cf17f2 activity;

    Audioplayer_1591322886_07f4cf17f2$19(Audioplayer_1591322886_07f4cf17f2 outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
