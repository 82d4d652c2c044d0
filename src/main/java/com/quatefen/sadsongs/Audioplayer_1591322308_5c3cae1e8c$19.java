/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of any track details.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322308_5c3cae1e8c$19 implements Runnable {
    final Audioplayer_1591322308_5c3cae1e8c this$0;

    Audioplayer_1591322308_5c3cae1e8c$19(Audioplayer_1591322308_5c3cae1e8c this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
