/*
 * Fills the activity's track fields from a loaded TrackInfo, or with empty strings when it is
 * null, then shows dialog 2 after removing dialog 3 and cancelling the pending track info request.
 */
package com.quatefen.sadsongs;

final class ItemTrackInfoCallback implements TrackInfoCallback {
   ItemTrackInfoCallback(Audioplayer_Main activity, AudioItem audioitem) {
      this.activity = activity;
      item = audioitem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackinfo) {
      activity.removeDialog(3);
      activity.cancelTrackInfoRequest();
      activity.itemId = item.id;
      if (trackinfo != null) {
         activity.trackTitle = trackinfo.title;
         activity.trackArtist = trackinfo.artist;
         activity.trackAlbum = trackinfo.album;
      } else {
         activity.trackTitle = "";
         activity.trackArtist = "";
         activity.trackAlbum = "";
      }
      // trackExtra is always cleared and the URL always comes from the item, whatever the
      // TrackInfo holds.
      activity.trackExtra = "";
      activity.trackUrl = item.url;
      activity.updateTrackInfo();
      activity.infoShown = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }

   final AudioItem item;
   final Audioplayer_Main activity;
}
