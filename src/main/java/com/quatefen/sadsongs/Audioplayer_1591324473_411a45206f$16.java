/*
 * Load callback tied to one audio item: a ready result is passed to the outer player together with
 * that item, and an error only records its message for certain codes.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324473_411a45206f$16
	implements TrackLoader.LoadCallback
{
	final AudioItem val$item;
	final Audioplayer_1591324473_411a45206f this$0;
	Audioplayer_1591324473_411a45206f$16(Audioplayer_1591324473_411a45206f audioplayer, AudioItem audioitem)
	{
		super();
		this$0 = audioplayer;
		val$item = audioitem;
	}
	@Override
	public final void onPlaylistReady(TrackResult trackresult)
	{
		Audioplayer_1591324473_411a45206f.access$3300(this$0, val$item, trackresult);
	}
	@Override
	public final void onTrackError(String s, int i)
	{
		// Only codes -3 and -1 store the message in trackErrorMessage; other codes are ignored.
		switch(i)
		{
		case -3: 
		case -1: 
			this$0.trackErrorMessage = s;
			break;
		default:
			break;
		}
	}
}
