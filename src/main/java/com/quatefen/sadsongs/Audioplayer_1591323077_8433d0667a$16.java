/*
 * Binds one activity and item: a loaded result goes back to the activity with that item, and some
 * load errors are stored on the activity.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323077_8433d0667a$16 implements
    AudioLoader.AudioLoadListener {
  final Audioplayer_1591323077_8433d0667a activity;
  final AudioItem item;

  Audioplayer_1591323077_8433d0667a$16(Audioplayer_1591323077_8433d0667a activity,
      AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message; other codes are ignored.
    if ((code == -3) || (code == -1))
      activity.trackLoadError = message;
  }

  @Override
  public final void onLoaded(TrackResult result) {
    Audioplayer_1591323077_8433d0667a.access$3300(activity, item, result);
  }
}
