/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324473_411a45206f$19 implements Runnable {
    final Audioplayer_1591324473_411a45206f this$0;

    Audioplayer_1591324473_411a45206f$19(final Audioplayer_1591324473_411a45206f audioplayer) {
        super();
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The outer activity serves as the Toast context.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
