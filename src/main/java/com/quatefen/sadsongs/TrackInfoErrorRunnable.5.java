/*
 * Closes the activity's dialog with id 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private static final int TRACK_INFO_DIALOG = 3;

	final Audioplayer_1591322697_0dcee9a313 activity;

	TrackInfoErrorRunnable(final Audioplayer_1591322697_0dcee9a313 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(TRACK_INFO_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
