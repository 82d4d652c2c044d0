/*
 * When track info arrives for one item, this callback dismisses dialog 3. It copies the item's
 * title and path, plus the info's artist, album and year, into the activity's info fields and then
 * shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer$17
  implements TrackInfoCallback
{
  final Audioplayer activity;
  final AudioItem item;

  Audioplayer$17(Audioplayer activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audioplayer.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are not shown.
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer.access$5100(this.activity);
    this.activity.infoRequested = true;
    Audioplayer.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
