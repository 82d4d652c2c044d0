/*
 * Download listener tied to one AudioItem: a successful load passes the item and result to the
 * outer class through access$3300, and a failure stores its message only for status codes -3 and
 * -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323174_c27abedce4$16 implements Downloader.AudioLoadListener {
   final Audioplayer_1591323174_c27abedce4 outer;
   final AudioItem item;

   Audioplayer_1591323174_c27abedce4$16(Audioplayer_1591323174_c27abedce4 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      Audioplayer_1591323174_c27abedce4.access$3300(this.outer, item, result);
   }

   @Override
   public final void onLoadFailed(String message, int statusCode) {
      // Any other status code is dropped and lastErrorMessage keeps its earlier value.
      if (statusCode == -3 || statusCode == -1) {
         this.outer.lastErrorMessage = message;
      }

   }
}
