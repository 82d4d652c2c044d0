/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, with the owner
 * as the toast's Context.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323103_f9a7b920d1$19 implements Runnable {
	final Audioplayer_1591323103_f9a7b920d1 owner;
	
	Audioplayer_1591323103_f9a7b920d1$19(final Audioplayer_1591323103_f9a7b920d1 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
