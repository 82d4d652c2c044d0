package com.quatefen.sadsongs;

/**
 * The LoadCallback used to get TrackResults for AudioItems.
 */
final class AudioItemLoadCallback implements TrackInfoLoader.LoadCallback {
	/**
	 * Each callback is bound to one AudioItem, which is passed back with the result.
	 */
	private AudioItem item;
	
	final Audioplayer_1591322469_82664d2445 owner; 
	
	/**
	 * Creates a new callback used to get TrackResults for AudioItems.
	 * @param	owner	The Audioplayer_1591322469_82664d2445.
	 * @param	item	The AudioItem.
	 */
	 AudioItemLoadCallback(final Audioplayer_1591322469_82664d2445 owner, AudioItem item) {
		 this.owner = owner;
		 this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		owner.onTrackResultLoaded(item, result);
	}

	@Override
	public final void onLoadError(String exceptionMessage, int errorCode) {
		// Keep the message for these error codes
		if ((errorCode == -3)
			|| (errorCode == -1)) {
			// Replaces any earlier message. Other error codes leave connectionError unchanged.
			owner.connectionError = exceptionMessage;
		}
	}
}
