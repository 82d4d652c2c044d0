/*
 * When run on the player activity, it removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audioplayer_1591323479_eb6029cfd5 outer;

	TrackInfoErrorToast(Audioplayer_1591323479_eb6029cfd5 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
