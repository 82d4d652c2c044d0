/*
 * Listens for an audio load that Audioplayer_1591324205_8f5f9530bc starts for one AudioItem,
 * passing the result on with that item and keeping some messages on the activity.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324205_8f5f9530bc$16
		implements AudioLoader.AudioLoadListener
{
	final Audioplayer_1591324205_8f5f9530bc this$0;
	final AudioItem audioItem;

	Audioplayer_1591324205_8f5f9530bc$16(
			Audioplayer_1591324205_8f5f9530bc activity, AudioItem item)
	{
		this$0 = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1591324205_8f5f9530bc.access$3300(this$0, audioItem, loadResult);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 are kept, each one replacing any earlier loadErrorMessage; messages
		// with other codes are dropped.
		if (code == -3 || code == -1)
		{
			this$0.loadErrorMessage = message;
		}
	}
}
