/*
 * Fills the player's info fields for one item with only its title and URL, leaving artist, album,
 * year and comment empty. It then closes dialog 3 and opens dialog 2 with track info marked as
 * shown.
 */
package com.quatefen.sadsongs;

final class Audioplayer$18
  implements Runnable
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer$18(Audioplayer audioplayer, AudioItem audioItem)
  {
    this.outer = audioplayer;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer.access$5300(this.outer);
    Audioplayer.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoUrl = this.item.url;
    Audioplayer.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
