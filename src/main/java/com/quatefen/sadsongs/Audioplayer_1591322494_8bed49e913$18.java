/*
 * Fallback path that shows the same info dialog 2 with only the item's title and path. Unlike the
 * track-info callback, it drops the old dialog before refilling the fields, and it sets infoReady
 * just before showDialog(2).
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322494_8bed49e913$18 implements Runnable
{
	Audioplayer_1591322494_8bed49e913$18(Audioplayer_1591322494_8bed49e913 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1591322494_8bed49e913.endInfoRequest(owner);
		Audioplayer_1591322494_8bed49e913.dropInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		Audioplayer_1591322494_8bed49e913.refillInfoDialog(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}


	final Audioplayer_1591322494_8bed49e913 owner;
	final AudioItem item;
}
