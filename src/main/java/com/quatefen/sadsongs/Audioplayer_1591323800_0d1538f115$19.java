/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; Toast needs
 * a thread with a Looper, so this must run on one.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323800_0d1538f115$19 implements Runnable {

    Audioplayer_1591323800_0d1538f115$19(Audioplayer_1591323800_0d1538f115 audioplayer) {
    	outer = audioplayer;
    }

	private final Audioplayer_1591323800_0d1538f115 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
