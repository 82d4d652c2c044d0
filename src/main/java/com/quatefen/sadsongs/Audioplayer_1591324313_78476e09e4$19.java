/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving every
 * info field of the activity unchanged.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324313_78476e09e4$19 implements Runnable {
    final Audioplayer_1591324313_78476e09e4 activity;

    Audioplayer_1591324313_78476e09e4$19(Audioplayer_1591324313_78476e09e4 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
