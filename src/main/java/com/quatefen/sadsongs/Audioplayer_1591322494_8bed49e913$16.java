/*
 * Load callback for one AudioItem. Errors with warning code -3 or -1 are stored in the owner's
 * lastError and all other codes are ignored. A result is passed with the item to the owner's
 * static playResult.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322494_8bed49e913$16 implements AudioLoader.LoadCallback
{
	Audioplayer_1591322494_8bed49e913$16(Audioplayer_1591322494_8bed49e913 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onError(String error, int warningCode)
	{
		if ((warningCode == -3) || (warningCode == -1))
		{
			owner.lastError = error;
		}
	}


	@Override
	public final void onResult(TrackResult result)
	{
		Audioplayer_1591322494_8bed49e913.playResult(owner, item, result);
	}


	final Audioplayer_1591322494_8bed49e913 owner;
	final AudioItem item;
}
