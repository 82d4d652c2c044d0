/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info message
 * on the player.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

/**
 * Reports that the track info could not be obtained.
 */
final class Audioplayer_1591322593_a5b12b5b02$19 implements Runnable {
    final Audioplayer_1591322593_a5b12b5b02 this$0;

    Audioplayer_1591322593_a5b12b5b02$19(Audioplayer_1591322593_a5b12b5b02 audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here as well as in the success paths, so it closes after a failure
        // too.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
