/*
 * Relays one audio item's load outcome to its player, passing the result on and storing some
 * status messages as the last error.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324592_0b47d9252a$16 implements AudioLoader.AudioLoadListener {
	final Audioplayer_1591324592_0b47d9252a player;
	final AudioItem item;

	Audioplayer_1591324592_0b47d9252a$16(Audioplayer_1591324592_0b47d9252a player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1591324592_0b47d9252a.access$3300(this.player, this.item, loadResult);
	}

	@Override
	public final void onStatus(String message, int status)
	{
		// Only statuses -3 and -1 are kept; other messages are ignored.
		if ((status == -3) || (status == -1)) {
			this.player.lastErrorMessage = message;
		}
	}
}
