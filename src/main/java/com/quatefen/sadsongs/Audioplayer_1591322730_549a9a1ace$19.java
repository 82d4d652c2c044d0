/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the player
 * itself serving as the toast's Context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322730_549a9a1ace$19
    implements Runnable
{
	final Audioplayer_1591322730_549a9a1ace this$0;

	Audioplayer_1591322730_549a9a1ace$19(Audioplayer_1591322730_549a9a1ace audioplayer)
	{
		this$0 = audioplayer;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
