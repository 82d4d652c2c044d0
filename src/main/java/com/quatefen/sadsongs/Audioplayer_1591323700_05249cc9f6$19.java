/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the owner
 * as the context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323700_05249cc9f6$19 implements Runnable
{
  Audioplayer_1591323700_05249cc9f6$19(Audioplayer_1591323700_05249cc9f6 paramAudioplayer_1591323700_05249cc9f6)
  {
    this.owner = paramAudioplayer_1591323700_05249cc9f6;
  }

  final Audioplayer_1591323700_05249cc9f6 owner;

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
