/*
 * Callback for loading one audio item's track: on error code -3 or -1 it stores the message on the
 * player, and on success it passes the item and result back.
 */
package com.quatefen.sadsongs;

final class Audioplayer$16
  implements TrackLoader.Callback
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer$16(Audioplayer audioplayer, AudioItem audioItem)
  {
    this.outer = audioplayer;
    this.item = audioItem;
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer.access$3300(this.outer, this.item, result);
  }
}
