/*
 * Relays TrackLoader callbacks for one AudioItem to the player activity: a loaded result goes to
 * it along with the item, and some statuses store their message.
 */
package com.quatefen.sadsongs;

// Passes the loaded track of an AudioItem back to the player activity
final class AudioLoadCallback implements TrackLoader.LoadCallback
{
	final Audioplayer_1591323479_eb6029cfd5 outer;
	final AudioItem item;

	AudioLoadCallback(Audioplayer_1591323479_eb6029cfd5 activity, AudioItem receiver)
	{
		outer = activity;
		item = receiver;
	}

	@Override
	public final void onLoaded(TrackResult result)
	{
		Audioplayer_1591323479_eb6029cfd5.access$3300(outer, item, result);
	}

	@Override
	public final void onStatus(String error, int status)
	{
		// Only -1 and -3 keep the message in trackLoadMessage; other statuses are dropped.
		switch (status)
		{
		case -1:
		case -3:
			outer.trackLoadMessage = error;
			break;
		}
	}
}
