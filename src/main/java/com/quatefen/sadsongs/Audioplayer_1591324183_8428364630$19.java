/*
 * Runs when track info could not be fetched: removes dialog 3 and shows a long toast instead of
 * opening the info dialog.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

/**
 * Called when track info could not be loaded.
 */
final class Audioplayer_1591324183_8428364630$19 implements Runnable {
    final Audioplayer_1591324183_8428364630 this$0;

    Audioplayer_1591324183_8428364630$19(Audioplayer_1591324183_8428364630 activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
