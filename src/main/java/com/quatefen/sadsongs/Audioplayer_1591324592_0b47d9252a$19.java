/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591324592_0b47d9252a$19 implements Runnable {
	final Audioplayer_1591324592_0b47d9252a player;

	Audioplayer_1591324592_0b47d9252a$19(Audioplayer_1591324592_0b47d9252a player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);

		// The player is passed as the toast's Context.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
