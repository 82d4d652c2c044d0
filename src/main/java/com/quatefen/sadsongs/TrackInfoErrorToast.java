/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    private final Audioplayer_1591323383_41ee104020 activity;

    TrackInfoErrorToast(Audioplayer_1591323383_41ee104020 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Dialog 3 shows the progress of fetching track info.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
