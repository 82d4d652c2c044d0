/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, with the outer
 * activity as its Context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323672_2215e92434$19 implements Runnable {
    final /* synthetic */ Audioplayer_1591323672_2215e92434 this$0;
    
    Audioplayer_1591323672_2215e92434$19(final Audioplayer_1591323672_2215e92434 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
