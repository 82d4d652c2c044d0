/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323450_d97fcf3f76$19
	implements Runnable
{

	final Audioplayer_1591323450_d97fcf3f76 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1591323450_d97fcf3f76$19(Audioplayer_1591323450_d97fcf3f76 activity)
	{
		this$0 = activity;
	}
}
