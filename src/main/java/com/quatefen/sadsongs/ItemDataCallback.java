/*
 * Relays AudioLoader results to the Audioplayer_Main activity, passing loaded data together with
 * the AudioItem the request was made for.
 */
package com.quatefen.sadsongs;

final class ItemDataCallback implements AudioLoader.AudioLoadListener {
   ItemDataCallback(Audioplayer_Main activity, AudioItem audioitem) {
      this.activity = activity;
      item = audioitem;
   }

   @Override
   public final void onDataLoaded(LoadResult loadresult) {
      activity.onItemDataLoaded(item, loadresult);
   }

   @Override
   public final void onStatusChanged(String status, int statusCode) {
      // Only status codes -3 and -1 update the activity's statusText; all other codes are ignored.
      if (statusCode == -3 || statusCode == -1)
         activity.statusText = status;
   }

   final AudioItem item;
   final Audioplayer_Main activity;
}
