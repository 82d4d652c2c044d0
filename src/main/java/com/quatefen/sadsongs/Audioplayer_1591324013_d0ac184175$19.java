/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the activity.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324013_d0ac184175$19
implements Runnable {
    final /* synthetic */ Audioplayer_1591324013_d0ac184175 this$0;

    Audioplayer_1591324013_d0ac184175$19(Audioplayer_1591324013_d0ac184175 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
