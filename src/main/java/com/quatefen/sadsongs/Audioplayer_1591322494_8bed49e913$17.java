/*
 * Track-info callback for one item. It closes dialog 3 and ends the info request, then fills the
 * owner's info fields from the item and from the info, using blanks when the info is null. It
 * refreshes the dialog contents, marks them ready, drops the old dialog and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322494_8bed49e913$17 implements TrackInfoCallback
{
	Audioplayer_1591322494_8bed49e913$17(Audioplayer_1591322494_8bed49e913 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audioplayer_1591322494_8bed49e913.endInfoRequest(owner);
		owner.infoTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and year.
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1591322494_8bed49e913.refillInfoDialog(owner);
		// Set before dropInfoDialog and showDialog(2) run.
		owner.infoReady = true;
		Audioplayer_1591322494_8bed49e913.dropInfoDialog(owner);
		owner.showDialog(2);
	}


	final Audioplayer_1591322494_8bed49e913 owner;
	final AudioItem item;
}
