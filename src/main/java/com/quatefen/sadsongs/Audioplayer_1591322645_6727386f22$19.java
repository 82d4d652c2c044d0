/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the outer
 * object as the context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322645_6727386f22$19 implements Runnable {
    final Audioplayer_1591322645_6727386f22 outer;
    Audioplayer_1591322645_6727386f22$19(final Audioplayer_1591322645_6727386f22 outer) {
        super();
        this.outer = outer;
    }

    @Override public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
