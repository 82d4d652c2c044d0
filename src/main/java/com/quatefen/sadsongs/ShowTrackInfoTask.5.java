/*
 * Replaces dialog 3 on the player with the track-info dialog 2 for one item. Title and description
 * come from the item, and artist, album, year and comment are cleared, since this task has no
 * track info to fill them.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoTask implements Runnable {

	ShowTrackInfoTask(Audioplayer_1591324532_e68036396c player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Audioplayer_1591324532_e68036396c.access$5300(player);
		Audioplayer_1591324532_e68036396c.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1591324532_e68036396c.access$5100(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	final Audioplayer_1591324532_e68036396c player;
	final AudioItem item;
}
