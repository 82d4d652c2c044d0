/*
 * Track-info callback bound to one audio item: it dismisses dialog 3, fills the activity's
 * trackInfo fields from the item and the result, marks them ready and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class ItemTrackInfoCallback implements TrackInfoCallback
{

	ItemTrackInfoCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so the dialog can still open with the
		// title and path.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoPath = item.path;
		AudioplayerActivity.access$5100(outer);
		// trackInfoReady is set only after every field is filled and just before dialog 2 is
		// shown.
		outer.trackInfoReady = true;
		AudioplayerActivity.access$5500(outer);
		outer.showDialog(2);
	}

	final AudioplayerActivity outer;
	final AudioItem item;
}
