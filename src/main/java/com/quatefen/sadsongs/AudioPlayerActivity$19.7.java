/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.quatefen.sadsongs;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {

	final AudioPlayerActivity this$0;

	AudioPlayerActivity$19(AudioPlayerActivity this0) {
		super();
		this.this$0 = this0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
