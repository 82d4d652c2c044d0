package com.quatefen.sadsongs;

import android.widget.Toast;

/**
 * Show error if unable to load track info.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	/** Outer object that has the field. */
	final AudioplayerActivity owner;

	/** Create error runnable.
	 * @param owner Outer object that has field.
	 */
	ShowTrackInfoErrorRunnable(final AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dismiss the track info loading dialog
		owner.removeDialog(3);
		// Only dismisses the loading dialog and shows a toast; the info fields and
		// showingTrackInfo stay unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
