/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, for when track
 * info cannot be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final
/* package */ class AudioPlayerActivity$19
	implements Runnable
{

	private final AudioPlayerActivity outer;

	/* package */ AudioPlayerActivity$19(AudioPlayerActivity mainactivity)
	{
		this.outer = mainactivity;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
