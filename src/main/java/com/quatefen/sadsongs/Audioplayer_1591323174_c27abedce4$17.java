/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the outer object's track
 * fields, marks the info ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323174_c27abedce4$17 implements TrackInfoCallback {
   final Audioplayer_1591323174_c27abedce4 outer;
   final AudioItem item;

   Audioplayer_1591323174_c27abedce4$17(Audioplayer_1591323174_c27abedce4 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_1591323174_c27abedce4.access$5300(this.outer);
      // Title and description always come from the item; only artist, album and genre come from
      // the returned info.
      this.outer.trackTitle = this.item.title;
      // A null info leaves these fields as empty strings rather than null, the same values the
      // fallback in the $18 runnable sets.
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackGenre = info.genre;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackGenre = "";
      }

      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      Audioplayer_1591323174_c27abedce4.access$5100(this.outer);
      this.outer.trackInfoReady = true;
      Audioplayer_1591323174_c27abedce4.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
