/*
 * Does what the track-info callback does for a null result: title and description come from the
 * item, the other info fields are blank, and the info is saved, flagged ready and shown in dialog
 * 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322730_549a9a1ace$18 implements Runnable
{
    final Audioplayer_1591322730_549a9a1ace this$0;

	final AudioItem item;

	Audioplayer_1591322730_549a9a1ace$18(Audioplayer_1591322730_549a9a1ace audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.handleStop();
		// Unlike the callback, this refreshes the views before the info fields change.
		this$0.updateViews();
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		this$0.writeSharedPrefs();
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
