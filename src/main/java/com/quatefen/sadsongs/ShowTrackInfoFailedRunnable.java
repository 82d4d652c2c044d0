/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable
{

	ShowTrackInfoFailedRunnable(AudioplayerActivity audioplayer)
	{
		outer = audioplayer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final AudioplayerActivity outer;
}
