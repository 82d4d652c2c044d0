/*
 * A load callback bound to one player and one audio item. On success it passes the item and result
 * to the player's access$3300. On error it records the message only for certain codes.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324160_c26a70028c$16 implements AudioLoader.LoadCallback {
	
	final com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c outer;
	final com.quatefen.sadsongs.AudioItem item;

	Audioplayer_1591324160_c26a70028c$16(
			com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c audioplayer_1591324160_c26a70028c,
			com.quatefen.sadsongs.AudioItem audioItem) {
		
		this.outer = audioplayer_1591324160_c26a70028c;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(com.quatefen.sadsongs.TrackResult result) {
		
		com.quatefen.sadsongs.Audioplayer_1591324160_c26a70028c.access$3300(
				outer, 
				item, 
				result);
	}

	@Override
	public final void onError(
			String description, int errorCode) {
		
		// Keep the message only for these error codes.
		if (errorCode == -3
				|| errorCode == -1) {
			// Other error codes are dropped, and errorMessage keeps its earlier value.
			outer.errorMessage = description;
		}
	}
}
