/*
 * Forwards a finished load of the item to the activity's onTrackLoaded and keeps messages only for
 * two status codes.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements Downloader.AudioLoadListener {

	final Audioplayer_1591322697_0dcee9a313 activity;
	final AudioItem item;

	TrackLoadListener(final Audioplayer_1591322697_0dcee9a313 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		this.activity.onTrackLoaded(this.item, result);
	}

	@Override
	public final void onMessage(final String message, final int statusCode) {
		// Only codes -3 and -1 store the message in loadMessage; messages with any other code are
		// dropped.
		if (statusCode == -3 || statusCode == -1) {
			this.activity.loadMessage = message;
		}
	}
}
