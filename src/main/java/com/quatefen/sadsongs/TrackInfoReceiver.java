/*
 * Callback run with fetched TrackInfo: it closes dialog 3, fills the activity's info fields from
 * the AudioItem and the info, and then opens dialog 2.
 */
package com.quatefen.sadsongs;

// Fills the track info dialog with the received info and shows it
final class TrackInfoReceiver implements TrackInfoCallback
{
	final Audioplayer_1591323479_eb6029cfd5 outer;
	final AudioItem item;

	TrackInfoReceiver(Audioplayer_1591323479_eb6029cfd5 activity, AudioItem info)
	{
		outer = activity;
		item = info;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audioplayer_1591323479_eb6029cfd5.access$5300(outer);
		outer.infoTitle = item.title;
		// A null info still opens the dialog, with blank artist, album and genre, rather than
		// failing on the field reads.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoExtra = "";
		outer.infoDetails = item.details;
		Audioplayer_1591323479_eb6029cfd5.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1591323479_eb6029cfd5.access$5500(outer);
		outer.showDialog(2);
	}
}
