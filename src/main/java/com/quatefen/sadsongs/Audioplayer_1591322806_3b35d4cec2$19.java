/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322806_3b35d4cec2$19 implements Runnable
{
	final Audioplayer_1591322806_3b35d4cec2 activity;

	Audioplayer_1591322806_3b35d4cec2$19(Audioplayer_1591322806_3b35d4cec2 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
