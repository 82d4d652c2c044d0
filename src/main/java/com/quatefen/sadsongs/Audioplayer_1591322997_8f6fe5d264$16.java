/*
 * Receives the loader callbacks for one audio item: the load result goes to access$3300 on the
 * outer instance, and some status messages are kept.
 */
package com.quatefen.sadsongs;

// Forwards the load result for the audio item and keeps error messages.
final class Audioplayer_1591322997_8f6fe5d264$16 implements Downloader.AudioLoadListener {
	final Audioplayer_1591322997_8f6fe5d264 outer;
	final AudioItem audioItem;

	Audioplayer_1591322997_8f6fe5d264$16(final Audioplayer_1591322997_8f6fe5d264 array, final AudioItem audioItem1) {
		outer = array;
		audioItem = audioItem1;
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		Audioplayer_1591322997_8f6fe5d264.access$3300(outer, audioItem, result);
	}

	@Override
	public final void onStatus(final String statusMessage, final int statusCode) {
		switch (statusCode) {
		// Only codes -3 and -1 store the message in loadErrorMessage, and all other codes are
		// ignored.
		case -3:
		case -1:
			outer.loadErrorMessage = statusMessage;
			break;
		}
	}
	
}
