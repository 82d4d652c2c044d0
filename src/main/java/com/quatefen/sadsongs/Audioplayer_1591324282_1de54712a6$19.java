/*
 * Runs when track info could not be fetched: it dismisses dialog 3 and shows a long toast saying
 * so.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324282_1de54712a6$19 implements Runnable {
    final Audioplayer_1591324282_1de54712a6 owner;

    Audioplayer_1591324282_1de54712a6$19(Audioplayer_1591324282_1de54712a6 audioplayer_1591324282_1de54712a6) {
        this.owner = audioplayer_1591324282_1de54712a6;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
