/*
 * Closes dialog 3 on the player activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1591323406_149510b456 activity;
    
    TrackInfoErrorRunnable(final Audioplayer_1591323406_149510b456 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
