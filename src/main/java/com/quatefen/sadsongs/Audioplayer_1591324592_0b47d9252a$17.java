/*
 * Once track info for one item arrives, fills the player's info fields and shows dialog 2 in place
 * of dialog 3.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324592_0b47d9252a$17 implements TrackInfoCallback {
	final Audioplayer_1591324592_0b47d9252a player;
	final AudioItem item;

	Audioplayer_1591324592_0b47d9252a$17(Audioplayer_1591324592_0b47d9252a player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.player.removeDialog(3);

		Audioplayer_1591324592_0b47d9252a.access$5300(this.player);

		this.player.infoTitle = this.item.title;
		// Null track info still opens the dialog, with artist, album and genre blanked so no
		// earlier track's values remain.
		if (trackInfo != null) {
			this.player.infoArtist = trackInfo.artist;
			this.player.infoAlbum = trackInfo.album;
			this.player.infoGenre = trackInfo.genre;
		} else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		// Title and description always come from the item itself.
		this.player.infoDescription = this.item.description;
		Audioplayer_1591324592_0b47d9252a.access$5100(this.player);
		this.player.showingTrackInfo = true;

		Audioplayer_1591324592_0b47d9252a.access$5500(this.player);

		this.player.showDialog(2);
	}
}
