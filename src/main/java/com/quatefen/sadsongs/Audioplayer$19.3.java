/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{

    Audioplayer$19(Audioplayer audioplayer1)
    {
        audioplayer = audioplayer1;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer audioplayer;
}
