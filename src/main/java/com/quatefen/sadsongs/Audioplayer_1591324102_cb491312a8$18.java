/*
 * Runnable that shows the item's track info after removing dialog 3 and cancelling the pending
 * request. Only title and description are filled; artist, album, year and comment are blanked.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324102_cb491312a8$18
  implements Runnable
{
  final Audioplayer_1591324102_cb491312a8 activity;
  final AudioItem item;

  Audioplayer_1591324102_cb491312a8$18(Audioplayer_1591324102_cb491312a8 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.cancelTrackInfoRequest(this.activity);
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.refreshViews(this.activity);
    // Sets the same fields as the callback's null-trackInfo case, so dialog 2 shows only what the
    // item itself holds.
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.applyTrackInfo(this.activity);
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
