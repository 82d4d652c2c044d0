/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the Context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323260_69f7b95e28$19
    implements Runnable
{

    final Audioplayer_1591323260_69f7b95e28 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591323260_69f7b95e28$19(Audioplayer_1591323260_69f7b95e28 audioplayer_1591323260_69f7b95e28)
    {
        owner = audioplayer_1591323260_69f7b95e28;
    }
}
