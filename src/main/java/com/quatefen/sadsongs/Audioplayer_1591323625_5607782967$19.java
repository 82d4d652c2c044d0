/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323625_5607782967$19 implements Runnable
{
	final Audioplayer_1591323625_5607782967 owner;

	Audioplayer_1591323625_5607782967$19(Audioplayer_1591323625_5607782967 audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
