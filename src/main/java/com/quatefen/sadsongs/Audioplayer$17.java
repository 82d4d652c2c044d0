/*
 * Shows track details for one audio item. It closes dialog 3, then copies the item's title and URL
 * and the looked-up artist, album and year into the player's info fields. It clears the comment,
 * marks track info as shown and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer$17
  implements TrackInfoListener
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer$17(Audioplayer audioplayer, AudioItem audioItem)
  {
    this.outer = audioplayer;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null lookup result sets artist, album and year to empty strings, so values from an earlier
    // track are not kept.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    Audioplayer.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
