/*
 * Shows the track info dialog for an item without fetched details: title, artist, album and extra
 * stay empty, while id and URL come from the item.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoRunnable implements Runnable {
   ShowTrackInfoRunnable(Audioplayer_Main activity, AudioItem audioitem) {
      this.activity = activity;
      item = audioitem;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.cancelTrackInfoRequest();
      // prepareTrackInfoDialog runs here before the fields are set, whereas ItemTrackInfoCallback
      // calls it after setting them.
      activity.prepareTrackInfoDialog();
      activity.itemId = item.id;
      activity.trackTitle = "";
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackExtra = "";
      activity.trackUrl = item.url;
      activity.updateTrackInfo();
      activity.infoShown = true;
      activity.showDialog(2);
   }

   final AudioItem item;
   final Audioplayer_Main activity;
}
