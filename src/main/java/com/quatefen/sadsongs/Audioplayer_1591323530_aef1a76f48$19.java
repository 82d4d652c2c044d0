/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class Audioplayer_1591323530_aef1a76f48$19 implements Runnable {
	final Audioplayer_1591323530_aef1a76f48 owner;
	
	Audioplayer_1591323530_aef1a76f48$19(Audioplayer_1591323530_aef1a76f48 activity) {
		this.owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
