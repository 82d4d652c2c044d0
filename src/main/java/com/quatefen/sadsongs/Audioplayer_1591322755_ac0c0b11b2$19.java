/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string,
 * using this$0 as the context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322755_ac0c0b11b2$19 implements Runnable
{
    final Audioplayer_1591322755_ac0c0b11b2 this$0;

    Audioplayer_1591322755_ac0c0b11b2$19(Audioplayer_1591322755_ac0c0b11b2 arg0)
    {
        this.this$0 = arg0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
