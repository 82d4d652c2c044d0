package com.quatefen.sadsongs;

/**
 * Callback for loading an audio item.
 */
final class AudioItemLoadListener implements AudioLoader.LoadCallback
{
	final Audioplayer_1591322418_4e187157f3 activity;

	final AudioItem item;

	AudioItemLoadListener(final Audioplayer_1591322418_4e187157f3 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Passes back the item this listener was created with, so the activity can pair the result
	 * with its request.
	 */
	public final void onLoaded(final TrackResult trackResult)
	{
		activity.setUpOnLoaded(item, trackResult);
	}

	public final void onError(final String msg, final int what)
	{
		// Only these error codes keep the message.
		if (what == -3 || what == -1)
		{
			activity.lastErrorMessage = msg;
		}
	}
}
