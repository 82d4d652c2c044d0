/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info couldn't be obtained,
 * changing no track fields.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audioplayer_1591324446_2006a4ffd2 owner;
	
	UnableToGetInfoRunnable(Audioplayer_1591324446_2006a4ffd2 audioplayer) {
		this.owner = audioplayer;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, com.quatefen.sadsongs.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
