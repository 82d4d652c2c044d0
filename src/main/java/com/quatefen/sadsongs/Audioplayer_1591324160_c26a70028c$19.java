/*
 * A runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324160_c26a70028c$19 implements Runnable {
	
	final com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c outer;

	Audioplayer_1591324160_c26a70028c$19(
			com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c audioplayer_1591324160_c26a70028c) {
		
		this.outer = audioplayer_1591324160_c26a70028c;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
