/*
 * When track details arrive for one AudioItem, it closes dialog 3, fills the activity's info
 * fields from the item and the details, sets infoReady and opens dialog 2. A null TrackInfo leaves
 * artist, album and genre blank, while title and description still come from the item.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323758_c685693f18$17 implements TrackInfoCallback {
   final Audioplayer_1591323758_c685693f18 this$0;
   final AudioItem val$item;

   Audioplayer_1591323758_c685693f18$17(Audioplayer_1591323758_c685693f18 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audioplayer_1591323758_c685693f18.access$5300(this.this$0);
      Audioplayer_1591323758_c685693f18 activity = this.this$0;
      activity.infoTitle = this.val$item.title;
      if (info != null) {
         activity.infoArtist = info.artist;
         activity.infoAlbum = info.album;
         activity.infoGenre = info.genre;
      } else {
         activity.infoArtist = "";
         activity.infoAlbum = "";
         activity.infoGenre = "";
      }

      // The comment field is always blank, whatever details were received.
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      Audioplayer_1591323758_c685693f18.access$5100(this.this$0);
      this.this$0.infoReady = true;
      Audioplayer_1591323758_c685693f18.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
