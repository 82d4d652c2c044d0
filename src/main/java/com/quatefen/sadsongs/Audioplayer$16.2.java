/*
 * Passes the outcome of an audio load for one item back to the player activity. A successful
 * TrackResult goes with the item to Audioplayer.access$3300, and error codes -3 and -1 record the
 * failing service name on the activity.
 */
package com.quatefen.sadsongs;

final class Audioplayer$16
  implements AudioLoader.LoadCallback
{
  final Audioplayer activity;
  final AudioItem item;

  Audioplayer$16(Audioplayer activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackResult result)
  {
    Audioplayer.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onError(String serviceName, int errorCode)
  {
    if (errorCode == -3)
      this.activity.errorServiceName = serviceName;
    if (errorCode == -1)
      this.activity.errorServiceName = serviceName;
  }
}
