/*
 * Callback from TrackUriResolver for one AudioItem: a resolved result is passed with the item to
 * the owner through access$3300, and errors only update the owner's lastError.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323103_f9a7b920d1$16 implements TrackUriResolver.TrackUriCallback {
	final Audioplayer_1591323103_f9a7b920d1 owner;
	final AudioItem item;
	
	Audioplayer_1591323103_f9a7b920d1$16(final Audioplayer_1591323103_f9a7b920d1 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(final TrackResult result) {
		Audioplayer_1591323103_f9a7b920d1.access$3300(owner, item, result);
	}
	
	@Override
	public final void onError(final String errorString,
			final int errorCode) {
		// Only codes -3 and -1 are recorded; any other code leaves lastError unchanged.
		if ((-3 == errorCode) || (-1 == errorCode)) {
			owner.lastError = errorString;
		}
	}
}
