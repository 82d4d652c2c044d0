/*
 * Runnable that removes dialog 3 of the outer player and shows a long toast saying track info
 * could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323984_eda35db0e0$19 implements Runnable
{

    final Audioplayer_1591323984_eda35db0e0 outer;

    Audioplayer_1591323984_eda35db0e0$19(Audioplayer_1591323984_eda35db0e0 audioplayer_1591323984_eda35db0e0)
    {
    	outer=audioplayer_1591323984_eda35db0e0;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
