/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements java.lang.Runnable {

    final Audioplayer_1591322973_a42a112d62 owner;

    ShowTrackInfoErrorTask(Audioplayer_1591322973_a42a112d62 audiobook) {
        owner = audiobook;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
