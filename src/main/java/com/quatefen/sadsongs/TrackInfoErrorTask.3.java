/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1591323556_d23f863fba outer;

	TrackInfoErrorTask (Audioplayer_1591323556_d23f863fba audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run ()
	{
		outer.removeDialog (3);
		Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
