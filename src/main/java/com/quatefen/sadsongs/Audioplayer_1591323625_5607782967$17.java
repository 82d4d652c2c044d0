/*
 * Callback for one AudioItem that removes dialog 3 and shows dialog 2, first filling the owner's
 * info fields from the TrackInfo and the item.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323625_5607782967$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audioplayer_1591323625_5607782967 owner;

	Audioplayer_1591323625_5607782967$17(Audioplayer_1591323625_5607782967 audioplayer, AudioItem audioItem)
	{
		owner = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		owner.removeDialog(3);
		Audioplayer_1591323625_5607782967.access$5300(owner);
		owner.infoTitle = item.title;
		// A null track leaves artist, album and year as empty strings, so none keeps a value from
		// an earlier item; title and description always come from the item.
		if (track != null)
		{
			owner.infoArtist = track.artist;
			owner.infoAlbum = track.album;
			owner.infoYear = track.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1591323625_5607782967.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1591323625_5607782967.access$5500(owner);
		owner.showDialog(2);
	}
}
