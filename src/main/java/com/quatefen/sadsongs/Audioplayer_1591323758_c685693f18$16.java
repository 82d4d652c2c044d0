/*
 * Callback bound to one AudioItem: a loaded result is passed with that item to
 * Audioplayer_1591323758_c685693f18 through access$3300, and an error message is stored in
 * trackError only for codes -3 and -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323758_c685693f18$16 implements TrackLoader.LoadCallback {
   final Audioplayer_1591323758_c685693f18 this$0;
   final AudioItem val$item;

   Audioplayer_1591323758_c685693f18$16(Audioplayer_1591323758_c685693f18 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(TrackResult result) {
      Audioplayer_1591323758_c685693f18.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Any other code returns without touching trackError, so an earlier message is kept.
      if (code != -3) {
         if (code != -1) {
            return;
         }
      }

      this.this$0.trackError = message;
   }
}
