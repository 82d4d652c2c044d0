/*
 * Shows the track info received for one item in the player's dialog 2 after removing dialog 3. The
 * title and description come from the item, and artist, album and year from the TrackInfo. A null
 * TrackInfo still opens the dialog, with those three fields and the comment left blank.
 */
package com.quatefen.sadsongs;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	TrackInfoLoadCallback(Audioplayer_1591324532_e68036396c player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		player.removeDialog(3);
		Audioplayer_1591324532_e68036396c.access$5300(player);
		player.infoTitle = item.title;
		if(trackinfo != null) {
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoYear = trackinfo.year;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_1591324532_e68036396c.access$5100(player);
		player.showingTrackInfo = true;
		Audioplayer_1591324532_e68036396c.access$5500(player);
		player.showDialog(2);
	}

	final Audioplayer_1591324532_e68036396c player;
	final AudioItem item;
}
