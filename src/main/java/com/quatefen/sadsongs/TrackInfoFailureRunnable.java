/*
 * Removes dialog 3 from the activity and shows a long toast saying the track information could not
 * be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

/**
 * Runnable to display failure to get stream information.
 */
final class TrackInfoFailureRunnable implements Runnable
{
	final Audioplayer_1591322418_4e187157f3 activity;

	TrackInfoFailureRunnable(final Audioplayer_1591322418_4e187157f3 activity)
	{
		this.activity = activity;		
	}

	public final void run()
	{
		activity.removeDialog(3);

		// The activity serves as the toast's context.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
