/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322834_fb6ebb3929$19 implements Runnable {
    final Audioplayer_1591322834_fb6ebb3929 this$0;

    Audioplayer_1591322834_fb6ebb3929$19(Audioplayer_1591322834_fb6ebb3929 audioplayer_1591322834_fb6ebb3929) {
        this.this$0 = audioplayer_1591322834_fb6ebb3929;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Nothing else happens on this path, so the player's fields and ready flag keep their
        // earlier values.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
