/*
 * Load callback tied to one AudioItem: it passes each track result along with that item to the
 * owner's handleTrackResult, and for status codes -3 and -1 it records the path in
 * owner.failedPath, ignoring other codes.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323530_aef1a76f48$16 implements AudioLoader.LoadCallback
{
	final Audioplayer_1591323530_aef1a76f48 owner;
	final AudioItem item;
	
	Audioplayer_1591323530_aef1a76f48$16(Audioplayer_1591323530_aef1a76f48 audioplayer, AudioItem i)
	{
		this.owner = audioplayer;
		item = i;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		owner.handleTrackResult(item, result);
	}
	
	@Override
	public final void onStatus(String path, int statusCode)
	{
		switch (statusCode)
		{
			case -3:
			case -1:
				owner.failedPath = path;
				return;
		}
	}
}
