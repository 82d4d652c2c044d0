/*
 * Fills the activity's track info fields when a track info lookup answers for one item, then shows
 * dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324102_cb491312a8$17 implements TrackInfoCallback
{
  final Audioplayer_1591324102_cb491312a8 activity;
  final AudioItem item;

  Audioplayer_1591324102_cb491312a8$17(Audioplayer_1591324102_cb491312a8 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the pending request cancelled before the fields are filled and
    // dialog 2 is shown.
    this.activity.removeDialog(3);
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.cancelTrackInfoRequest(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year. The comment is always blank, and title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.applyTrackInfo(this.activity);
    this.activity.trackInfoShown = true;
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.refreshViews(this.activity);
    this.activity.showDialog(2);
  }
}
