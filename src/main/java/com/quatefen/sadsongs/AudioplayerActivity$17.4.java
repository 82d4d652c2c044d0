/*
 * Callback that copies fetched track details into the player's info fields and then shows dialog 2
 * after removing dialog 3. Title and location always come from the item, while artist, album and
 * genre come from the info and are blanked when it is null.
 */
package com.quatefen.sadsongs;

final class AudioplayerActivity$17 implements TrackInfoCallback {
	final AudioplayerActivity	player;
	final AudioItem						item;

	AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
		this.player = audioplayerActivity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(3);

		AudioplayerActivity.access$5300(player);

		player.infoTitle = item.title;
		if (info != null) {
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		}
		else {
			player.infoArtist = ""; //$NON-NLS-1$
			player.infoAlbum = ""; //$NON-NLS-1$
			player.infoGenre = ""; //$NON-NLS-1$
		}
		// Comment is blanked in both branches because the info object supplies none here.
		player.infoComment = ""; //$NON-NLS-1$
		player.infoLocation = item.location;

		AudioplayerActivity.access$5100(player);

		// The flag is set after access$5100 and before access$5500 runs and the dialog opens.
		player.trackInfoShown = true;

		AudioplayerActivity.access$5500(player);

		player.showDialog(2);
	}
}
