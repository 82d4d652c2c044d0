/*
 * A load callback tied to one owner and one item: a successful result is passed with the item to
 * the owner's static helper. An error updates the owner's errorMessage only for codes -3 and -1;
 * every other code is ignored.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323700_05249cc9f6$16 implements TrackLoader.LoadCallback {
	Audioplayer_1591323700_05249cc9f6$16(
			final Audioplayer_1591323700_05249cc9f6 paramAudioplayer_1591323700_05249cc9f6,
			final AudioItem paramAudioItem) {
		this.owner = paramAudioplayer_1591323700_05249cc9f6;
		this.item = paramAudioItem;
	}

	final Audioplayer_1591323700_05249cc9f6 owner;
	final AudioItem item;

	@Override
	public final void onLoaded(final TrackResult paramTrackResult) {
		Audioplayer_1591323700_05249cc9f6.access$3300 (
				this.owner,
				this.item,
				paramTrackResult);
	}

	@Override
	public final void onError(final String paramString, final int paramInt) {
		if ((paramInt == -3) || (paramInt == -1)) {
			this.owner.errorMessage = paramString;
		}
	}
}
