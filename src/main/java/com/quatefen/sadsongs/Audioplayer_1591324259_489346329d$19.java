/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324259_489346329d$19 implements Runnable {
    final Audioplayer_1591324259_489346329d this$0;

    Audioplayer_1591324259_489346329d$19(final Audioplayer_1591324259_489346329d activity) {
        this$0 = activity;
    }
    
    @Override
    public final void run() {
    	this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
