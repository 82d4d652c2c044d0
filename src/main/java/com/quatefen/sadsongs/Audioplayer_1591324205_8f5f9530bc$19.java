/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; it needs only the
 * activity.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324205_8f5f9530bc$19
		implements Runnable
{
	final Audioplayer_1591324205_8f5f9530bc this$0;

	Audioplayer_1591324205_8f5f9530bc$19(
			Audioplayer_1591324205_8f5f9530bc activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, com.quatefen.sadsongs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
