/*
 * When track lookup for one audio item returns, this replaces dialog 3 with dialog 2 and fills the
 * activity's info fields from the item and the lookup result.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323450_d97fcf3f76$17
	implements TrackInfoCallback
{

	final Audioplayer_1591323450_d97fcf3f76 this$0;
	final AudioItem val$a;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1591323450_d97fcf3f76.access$5300(this$0);
		this$0.infoTitle = val$a.title;
		// With no track info, artist, album and genre become empty strings, while the title and
		// URL still come from the item.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment field is always cleared, whether or not track info arrived.
		this$0.infoComment = "";
		this$0.infoUrl = val$a.url;
		Audioplayer_1591323450_d97fcf3f76.access$5100(this$0);
		this$0.trackInfoReady = true;
		Audioplayer_1591323450_d97fcf3f76.access$5500(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_1591323450_d97fcf3f76$17(Audioplayer_1591323450_d97fcf3f76 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
