/*
 * Removes dialog 3 from the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322368_221f3b6f9b$19 implements Runnable {
    final Audioplayer_1591322368_221f3b6f9b outer;

    Audioplayer_1591322368_221f3b6f9b$19(Audioplayer_1591322368_221f3b6f9b outer) {
      this.outer = outer;
    }

    @Override
    public void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
