/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audioplayer_1591323837_2adf0fdee9 activity;
    
    TrackInfoErrorTask(final Audioplayer_1591323837_2adf0fdee9 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
