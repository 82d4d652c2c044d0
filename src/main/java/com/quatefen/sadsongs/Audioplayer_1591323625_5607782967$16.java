/*
 * Listener tied to one AudioItem: it hands each load result to the owner together with that item
 * through access$3300, and stores some status messages in the owner's errorMessage.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323625_5607782967$16 implements MediaLoader.Listener
{
	final AudioItem item;
	final Audioplayer_1591323625_5607782967 owner;

	Audioplayer_1591323625_5607782967$16(Audioplayer_1591323625_5607782967 audioplayer, AudioItem audioItem)
	{
		owner = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audioplayer_1591323625_5607782967.access$3300(owner, item, result);
	}

	@Override
	public final void onStatus(String message, int code)
	{
		// only the codes -3 and -1 keep their message
		if (code == -3 || code == -1)
			owner.errorMessage = message;
	}
}
