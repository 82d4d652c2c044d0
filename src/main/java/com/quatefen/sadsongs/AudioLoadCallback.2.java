package com.quatefen.sadsongs;

/**
 * Callback to load an Audio File.
 */
final class AudioLoadCallback implements AudioLoader.LoadCallback {
	/** Outer object holding this field. */
	final AudioplayerActivity owner;
	/** Item being loaded. */
	final AudioItem item;

	/**
	 * Create an Audio Load Callback.
	 * 
	 * @param owner
	 *            outer object holding this field
	 * @param item
	 *            item actually being loaded
	 */
	AudioLoadCallback(final AudioplayerActivity owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		// Passes along the item captured when this callback was created.
		this.owner.onPrepared(item, result);
	}

	@Override
	public final void onError(String filename, int stage) {
		// Only stages -3 and -1 record the filename on the owner; errors at any other stage are
		// ignored here.
		if (stage == -3
				|| stage == -1) {
			owner.failedFilename = filename;
		}
	}
}
