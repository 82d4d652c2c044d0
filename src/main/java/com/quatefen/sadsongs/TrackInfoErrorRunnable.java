/*
 * Runnable that removes the activity's dialog with id 3 and then shows a long toast saying that
 * the track info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

    final class TrackInfoErrorRunnable implements Runnable {

        final AudioplayerActivity activity;
        TrackInfoErrorRunnable(AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
