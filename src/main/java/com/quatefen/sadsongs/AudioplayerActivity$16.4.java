/*
 * Listener for one track load: a successful load hands the item and result back to the player
 * activity, and error codes -1 and -3 store the failing URL on it.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$16 implements TrackLoader.Listener {
	final AudioplayerActivity	player;
	final AudioItem						item;

	AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
		this.player = audioplayerActivity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		AudioplayerActivity.access$3300(player, item, loadResult);
	}

	@Override
	public final void onError(String url, int loadError) {
		// Remember the URL for these error codes
		if ((loadError == -3) || (loadError == -1)) {
			// Any other error code leaves failedUrl as it was, so it may still hold a URL from an
			// earlier failure.
			player.failedUrl = url;
		}
	}
}
