/*
 * Handles a track-info result for one AudioItem: it removes dialog 3, calls handleStop, fills the
 * player's info fields from the result or blanks them when it is null, saves them, marks the info
 * ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322730_549a9a1ace$17 implements TrackInfoCallback
{
    final Audioplayer_1591322730_549a9a1ace this$0;

	final AudioItem item;

	Audioplayer_1591322730_549a9a1ace$17(Audioplayer_1591322730_549a9a1ace audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.handleStop();
		this$0.infoTitle = item.title;
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The comment is always blank, and the description always comes from the item, whatever
		// the lookup returned.
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		this$0.writeSharedPrefs();
		this$0.trackInfoReady = true;
		this$0.updateViews();
		this$0.showDialog(2);
	}
}
