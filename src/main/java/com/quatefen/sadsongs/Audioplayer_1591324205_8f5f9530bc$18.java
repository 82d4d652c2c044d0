/*
 * Shows the same info dialog as the track-info callback, but only the item's title and path are
 * filled and artist, album, genre and comment stay blank.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324205_8f5f9530bc$18
		implements Runnable
{
	final Audioplayer_1591324205_8f5f9530bc this$0;
	final AudioItem audioItem;

	Audioplayer_1591324205_8f5f9530bc$18(
			Audioplayer_1591324205_8f5f9530bc activity, AudioItem item)
	{
		this$0 = activity;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1591324205_8f5f9530bc.access$5300(this$0);
		// Unlike the callback, access$5500 runs here before the fields are filled, not after
		// showTrackInfo is set.
		Audioplayer_1591324205_8f5f9530bc.access$5500(this$0);
		this$0.infoTitle = audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = audioItem.path;
		Audioplayer_1591324205_8f5f9530bc.access$5100(this$0);
		this$0.showTrackInfo = true;
		this$0.showDialog(2);
	}
}
