/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * changing no track info fields.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324102_cb491312a8$19
  implements Runnable
{
  final Audioplayer_1591324102_cb491312a8 activity;

  Audioplayer_1591324102_cb491312a8$19(Audioplayer_1591324102_cb491312a8 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
