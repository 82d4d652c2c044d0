/*
 * Shows the info dialog with only the item's own title and description: it closes dialog 3, blanks
 * artist, album, genre and comment, sets infoReady and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323758_c685693f18$18 implements Runnable {
   final Audioplayer_1591323758_c685693f18 this$0;
   final AudioItem val$item;

   Audioplayer_1591323758_c685693f18$18(Audioplayer_1591323758_c685693f18 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1591323758_c685693f18.access$5300(this.this$0);
      // Unlike the TrackInfo callback, access$5500 is called here before the fields are filled and
      // infoReady is set.
      Audioplayer_1591323758_c685693f18.access$5500(this.this$0);
      Audioplayer_1591323758_c685693f18 activity = this.this$0;
      activity.infoTitle = this.val$item.title;
      activity.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoDescription = this.val$item.description;
      Audioplayer_1591323758_c685693f18.access$5100(this.this$0);
      this.this$0.infoReady = true;
      this.this$0.showDialog(2);
   }
}
