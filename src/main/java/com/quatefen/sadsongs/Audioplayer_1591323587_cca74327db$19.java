/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved; no edit dialog is opened.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323587_cca74327db$19 implements java.lang.Runnable {
    final Audioplayer_1591323587_cca74327db outer;

    Audioplayer_1591323587_cca74327db$19(Audioplayer_1591323587_cca74327db owner) {
        outer = owner;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
