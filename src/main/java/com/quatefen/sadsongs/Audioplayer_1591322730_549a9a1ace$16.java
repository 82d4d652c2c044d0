/*
 * Listens for one AudioItem's download: a finished load is passed with that item to the player's
 * handleLoadResult, and an error only records its message.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322730_549a9a1ace$16 implements Downloader.AudioLoadListener
{
    final Audioplayer_1591322730_549a9a1ace this$0;

	final AudioItem item;

	Audioplayer_1591322730_549a9a1ace$16(Audioplayer_1591322730_549a9a1ace audioplayer, AudioItem audioitem)
	{
		this$0 = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult)
	{
		this$0.handleLoadResult(item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message; any other code is ignored.
		if (i == -3)
		{
			this$0.errorMessage = s;
		} else
		if (i == -1)
		{
			this$0.errorMessage = s;
		}
	}
}
