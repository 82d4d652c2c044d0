/*
 * Load callback bound to one audio item: a loaded track goes to the activity, and some errors
 * store their message on it.
 */
package com.quatefen.sadsongs;

final class ItemLoadCallback implements AudioLoader.LoadCallback
{

	ItemLoadCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		outer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackResult trackresult)
	{
		AudioplayerActivity.access$3300(outer, item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 set errorMessage; any other code is ignored.
		if (i == -3 || i == -1)
		{
			outer.errorMessage = s;
		}
	}

	final AudioplayerActivity outer;
	final AudioItem item;
}
