/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity	player;

	AudioplayerActivity$19(AudioplayerActivity audioplayerActivity) {
		this.player = audioplayerActivity;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
