/*
 * Hands a finished load for one audio item back to the activity, and keeps status messages from
 * codes -3 and -1 as the activity's load error message.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323450_d97fcf3f76$16 implements Downloader.AudioLoadListener
{
	final Audioplayer_1591323450_d97fcf3f76 this$0;
	final AudioItem val$a;

	@Override
	public final void onLoadFinished(LoadResult loadresult)
	{
		Audioplayer_1591323450_d97fcf3f76.access$3300(this$0, val$a, loadresult);
	}

	@Override
	public final void onLoadStatus(String message, int code)
	{
		// Other codes are ignored, so the message kept is the last one that came with code -3 or
		// -1.
		if (code == -3 || code == -1)
		{
			this$0.loadErrorMessage = message;
		}
	}

	Audioplayer_1591323450_d97fcf3f76$16(Audioplayer_1591323450_d97fcf3f76 activity, AudioItem audioitem)
	{
		this$0 = activity;
		val$a = audioitem;
	}
}
