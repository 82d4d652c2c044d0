/*
 * Fallback that removes dialog 3 and shows dialog 2 when no track details are available, filling
 * only title and location from the item and blanking every other info field.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity	player;
	final AudioItem						item;

	AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
		this.player = audioplayerActivity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		AudioplayerActivity.access$5300(player);
		// Unlike the info callback, access$5500 runs here before the fields are filled and the
		// flag is set, not after.
		AudioplayerActivity.access$5500(player);

		player.infoTitle = item.title;
		player.infoArtist = ""; //$NON-NLS-1$
		player.infoAlbum = ""; //$NON-NLS-1$
		player.infoGenre = ""; //$NON-NLS-1$
		player.infoComment = ""; //$NON-NLS-1$
		player.infoLocation = item.location;

		AudioplayerActivity.access$5100(player);

		player.trackInfoShown = true;

		player.showDialog(2);
	}
}
