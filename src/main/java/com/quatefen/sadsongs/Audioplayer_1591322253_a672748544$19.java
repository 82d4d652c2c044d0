/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track
 * fields are set and dialog 2 is not shown.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322253_a672748544$19 implements Runnable {
    final Audioplayer_1591322253_a672748544 this$0;

    Audioplayer_1591322253_a672748544$19(Audioplayer_1591322253_a672748544 audioplayer) {
        this.this$0 = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
