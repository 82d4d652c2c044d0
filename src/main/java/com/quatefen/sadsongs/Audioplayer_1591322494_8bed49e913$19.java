/*
 * Failure path for a track-info request: it closes dialog 3 and shows a long toast that the track
 * info could not be retrieved.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322494_8bed49e913$19
implements Runnable
{
	Audioplayer_1591322494_8bed49e913$19(Audioplayer_1591322494_8bed49e913 owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	final Audioplayer_1591322494_8bed49e913 owner;
}
