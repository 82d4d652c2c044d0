/*
 * Runnable that removes dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322917_d9ba531c21$19 implements Runnable {
    final Audioplayer_1591322917_d9ba531c21 this$0;

    Audioplayer_1591322917_d9ba531c21$19(Audioplayer_1591322917_d9ba531c21 activity) {
        this.this$0 = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
