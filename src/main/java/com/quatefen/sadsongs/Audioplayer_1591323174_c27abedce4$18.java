/*
 * Fallback runnable for one AudioItem that fills the track fields from the item alone, with empty
 * artist, album, genre and comment, then marks the info ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323174_c27abedce4$18 implements Runnable {
   final Audioplayer_1591323174_c27abedce4 outer;
   final AudioItem item;

   Audioplayer_1591323174_c27abedce4$18(Audioplayer_1591323174_c27abedce4 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1591323174_c27abedce4.access$5300(this.outer);
      // Unlike the $17 callback, access$5500 runs here before the track fields are filled and
      // before trackInfoReady is set.
      Audioplayer_1591323174_c27abedce4.access$5500(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      Audioplayer_1591323174_c27abedce4.access$5100(this.outer);
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
