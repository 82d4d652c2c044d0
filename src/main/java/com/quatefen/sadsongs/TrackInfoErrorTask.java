/*
 * Runnable that closes dialog 3 on the player instance and shows a long toast saying the track
 * info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1591322444_9941107794 this$0;

    TrackInfoErrorTask(Audioplayer_1591322444_9941107794 audioplayer_1591322444_9941107794) {
        this.this$0 = audioplayer_1591322444_9941107794;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
