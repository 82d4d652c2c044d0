/*
 * When run, removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }

   TrackInfoErrorRunnable(Audioplayer_Main activity) {
      this.activity = activity;
   }

   final Audioplayer_Main activity;
}
