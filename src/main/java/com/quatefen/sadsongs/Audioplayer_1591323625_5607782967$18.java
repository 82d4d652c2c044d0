/*
 * Runnable for one AudioItem that shows dialog 2 with only the item's title and description,
 * setting the artist, album, year and comment fields to empty strings.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323625_5607782967$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1591323625_5607782967 owner;

	Audioplayer_1591323625_5607782967$18(Audioplayer_1591323625_5607782967 audioplayer, AudioItem audioItem)
	{
		owner = audioplayer;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1591323625_5607782967.access$5300(owner);
		// Here access$5500 runs before the fields are filled, whereas the TrackInfo callback calls
		// it after them.
		Audioplayer_1591323625_5607782967.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1591323625_5607782967.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
