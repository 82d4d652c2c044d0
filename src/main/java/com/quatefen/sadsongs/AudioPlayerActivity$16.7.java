/*
 * Load listener tied to one activity and one audio item: a result is passed with that item to
 * AudioPlayerActivity.access$3300, and an error may store its message in the activity's
 * loadErrorMessage.
 */
package com.quatefen.sadsongs;

final class AudioPlayerActivity$16 implements com.quatefen.sadsongs.Downloader.AudioLoadListener {

	final AudioPlayerActivity this$0;
	final AudioItem val$item;

	AudioPlayerActivity$16(AudioPlayerActivity this0, AudioItem audioitem) {
		super();
		this.this$0 = this0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		AudioPlayerActivity.access$3300(this$0, val$item, loadresult);
	}

	@Override
	public final void onError(String s, int loadresult) {
		// Only the error codes -3 and -1 keep their message
		if(loadresult == -3 || loadresult == -1) {
			// Other error codes leave any earlier message unchanged.
			this$0.loadErrorMessage = s;
		}
	}
}
