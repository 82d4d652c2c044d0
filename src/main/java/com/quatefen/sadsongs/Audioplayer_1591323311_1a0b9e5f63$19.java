package com.quatefen.sadsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be read.
 */
final class Audioplayer_1591323311_1a0b9e5f63$19 implements Runnable {

    final Audioplayer_1591323311_1a0b9e5f63 activity;

    Audioplayer_1591323311_1a0b9e5f63$19(Audioplayer_1591323311_1a0b9e5f63 audioPlayerActivity) {
        activity = audioPlayerActivity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
