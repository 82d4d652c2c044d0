package com.quatefen.sadsongs;

import android.widget.Toast;

/**
 * Runnable used to show error when track info is not found.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1591322469_82664d2445 owner;
	
	/**
	 * Creates a new TrackInfoErrorRunnable.
	 */
	 TrackInfoErrorRunnable(final Audioplayer_1591322469_82664d2445 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The owner also serves as the Toast's context.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
