/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323355_818cf78493$19
    implements Runnable
{

    private Audioplayer_1591323355_818cf78493 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this Runnable has to run on the UI
        // thread.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591323355_818cf78493$19(Audioplayer_1591323355_818cf78493 audioplayer_1591323355_818cf78493)
    {
        outer = audioplayer_1591323355_818cf78493;
    }
}
