/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got; no track fields
 * are touched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324499_417552ace0$19 implements Runnable {
    final Audioplayer_1591324499_417552ace0 this$0;

    Audioplayer_1591324499_417552ace0$19(Audioplayer_1591324499_417552ace0 audioplayer_1591324499_417552ace) {
        this.this$0 = audioplayer_1591324499_417552ace;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
