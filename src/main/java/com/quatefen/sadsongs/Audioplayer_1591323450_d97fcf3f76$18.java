/*
 * Replaces dialog 3 with dialog 2 for one audio item, filling in only its title and URL and
 * leaving artist, album, genre and comment empty.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323450_d97fcf3f76$18
	implements Runnable
{

	final Audioplayer_1591323450_d97fcf3f76 this$0;
	final AudioItem val$a;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Unlike the track-info callback, access$5500 runs here before the fields are set, not
		// after trackInfoReady.
		Audioplayer_1591323450_d97fcf3f76.access$5300(this$0);
		Audioplayer_1591323450_d97fcf3f76.access$5500(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$a.url;
		Audioplayer_1591323450_d97fcf3f76.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	Audioplayer_1591323450_d97fcf3f76$18(Audioplayer_1591323450_d97fcf3f76 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
