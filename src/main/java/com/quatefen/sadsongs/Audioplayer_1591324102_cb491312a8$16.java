/*
 * Passes an audio load for one item back to the activity. Status codes -3 and -1 store their
 * message as the activity's lastErrorMessage, and the finished result goes to handleAudioLoaded
 * together with the item.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324102_cb491312a8$16 implements Downloader.AudioLoadListener
{
  final Audioplayer_1591324102_cb491312a8 activity;
  final AudioItem item;

  Audioplayer_1591324102_cb491312a8$16(Audioplayer_1591324102_cb491312a8 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Other codes are ignored, so lastErrorMessage keeps its earlier value.
    if ((code == -3) || (code == -1))
      this.activity.lastErrorMessage = message;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    com.quatefen.sadsongs.Audioplayer_1591324102_cb491312a8.handleAudioLoaded(this.activity, this.item, result);
  }
}
