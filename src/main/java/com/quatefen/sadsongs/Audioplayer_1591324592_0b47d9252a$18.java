/*
 * Shows the item's info dialog using only the item's title and description, with artist, album,
 * genre and comment blanked, after removing dialog 3.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324592_0b47d9252a$18 implements Runnable {
	final Audioplayer_1591324592_0b47d9252a player;
	final AudioItem item;

	Audioplayer_1591324592_0b47d9252a$18(Audioplayer_1591324592_0b47d9252a player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1591324592_0b47d9252a.access$5300(this.player);

		// Unlike the track-info callback, this calls access$5500 before the info fields are set
		// rather than after.
		Audioplayer_1591324592_0b47d9252a.access$5500(this.player);

		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoDescription = this.item.description;
		Audioplayer_1591324592_0b47d9252a.access$5100(this.player);
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
