/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591322997_8f6fe5d264$19 implements Runnable {
	final Audioplayer_1591322997_8f6fe5d264 outer;

	Audioplayer_1591322997_8f6fe5d264$19(final Audioplayer_1591322997_8f6fe5d264 array) {
		outer = array;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
