/*
 * Runnable that shows dialog 2 for an item with no track metadata: it dismisses dialog 3, fills
 * title and path from the item, blanks the other fields and marks them ready.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoRunnable implements Runnable
{

	ShowTrackInfoRunnable(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		// Unlike ItemTrackInfoCallback, access$5500 is called here before the fields are filled.
		AudioplayerActivity.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoPath = item.path;
		AudioplayerActivity.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}

	final AudioplayerActivity outer;
	final AudioItem item;
}
