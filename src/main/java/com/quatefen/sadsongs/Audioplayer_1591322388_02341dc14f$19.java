/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322388_02341dc14f$19 implements Runnable {

    final Audioplayer_1591322388_02341dc14f this$0;

    Audioplayer_1591322388_02341dc14f$19 (Audioplayer_1591322388_02341dc14f audioplayer) {

        super();
        this$0 = audioplayer;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The player itself is the context for the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();    
    }
}
