/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer object as the Toast context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323174_c27abedce4$19 implements Runnable {
   final Audioplayer_1591323174_c27abedce4 outer;

   Audioplayer_1591323174_c27abedce4$19(Audioplayer_1591323174_c27abedce4 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
