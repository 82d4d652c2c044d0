/*
 * Download listener for one audio item: a successful load is handed, together with the item, to
 * the activity through access$3300. An error only records its message.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322806_3b35d4cec2$16 implements Downloader.AudioLoadListener
{
	final Audioplayer_1591322806_3b35d4cec2 
		activity;
	final AudioItem 
		audioItem;

	Audioplayer_1591322806_3b35d4cec2$16(Audioplayer_1591322806_3b35d4cec2 activity, 
		AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		Audioplayer_1591322806_3b35d4cec2.access$3300(activity, audioItem, loadResult);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message. Any other code is ignored, so lastErrorMessage
		// keeps its previous value.
		if (errorCode == -3 || errorCode == -1) {
			this.activity.lastErrorMessage = errorMessage;
		}
	}
}
