/*
 * Runnable that replaces dialog 3 with the track info dialog 2, filled only from the AudioItem's
 * title and details.
 */
package com.quatefen.sadsongs;

// Shows the track info dialog with only the AudioItem's own data
final class TrackInfoFallback implements Runnable
{
	final Audioplayer_1591323479_eb6029cfd5 outer;
	final AudioItem item;

	TrackInfoFallback(Audioplayer_1591323479_eb6029cfd5 activity, AudioItem fallback)
	{
		outer = activity;
		item = fallback;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1591323479_eb6029cfd5.access$5300(outer);
		Audioplayer_1591323479_eb6029cfd5.access$5500(outer);
		outer.infoTitle = item.title;
		// Artist, album, genre and extra are blanked so values left from an earlier track never
		// show.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoExtra = "";
		outer.infoDetails = item.details;
		Audioplayer_1591323479_eb6029cfd5.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
