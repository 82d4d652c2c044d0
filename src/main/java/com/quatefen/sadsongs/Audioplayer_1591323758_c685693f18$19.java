/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323758_c685693f18$19 implements Runnable {
   final Audioplayer_1591323758_c685693f18 this$0;

   Audioplayer_1591323758_c685693f18$19(Audioplayer_1591323758_c685693f18 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
