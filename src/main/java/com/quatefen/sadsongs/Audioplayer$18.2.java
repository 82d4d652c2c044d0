/*
 * Opens the track-info dialog for one item without any fetched details. It dismisses dialog 3,
 * fills in only the title and path, blanks the other info fields and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer$18
  implements Runnable
{
  final Audioplayer activity;
  final AudioItem item;

  Audioplayer$18(Audioplayer activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer.access$5300(this.activity);
    Audioplayer.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    // Blanking each field keeps values from a previously shown track out of the dialog.
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Audioplayer.access$5100(this.activity);
    this.activity.infoRequested = true;
    this.activity.showDialog(2);
  }
}
