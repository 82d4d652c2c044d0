/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be
 * obtained; no other player state changes.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	TrackInfoErrorTask(Audioplayer_1591324532_e68036396c player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1591324532_e68036396c player;
}
