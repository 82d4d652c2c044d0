/*
 * Takes the track details for one AudioItem, fills the activity's info fields from them and the
 * item, and then shows dialog 2 in place of dialog 3.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324205_8f5f9530bc$17
		implements TrackInfoCallback
{
	final Audioplayer_1591324205_8f5f9530bc this$0;
	final AudioItem audioItem;

	Audioplayer_1591324205_8f5f9530bc$17(
			Audioplayer_1591324205_8f5f9530bc activity, AudioItem item)
	{
		this$0 = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1591324205_8f5f9530bc.access$5300(this$0);
		this$0.infoTitle = audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and genre blank; title and
		// path come from the AudioItem either way.
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// Cleared on both paths, so no comment from an earlier track remains.
		this$0.infoComment = "";
		this$0.infoPath = audioItem.path;
		Audioplayer_1591324205_8f5f9530bc.access$5100(this$0);
		this$0.showTrackInfo = true;
		Audioplayer_1591324205_8f5f9530bc.access$5500(this$0);
		// Called last, after every info field and showTrackInfo have been set.
		this$0.showDialog(2);
	}
}
