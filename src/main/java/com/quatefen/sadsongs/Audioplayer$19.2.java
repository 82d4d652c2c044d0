/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer$19
  implements Runnable
{
  final Audioplayer activity;

  Audioplayer$19(Audioplayer activity)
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
