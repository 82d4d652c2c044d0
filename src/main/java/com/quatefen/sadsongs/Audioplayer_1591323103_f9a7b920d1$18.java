/*
 * Fills the owner's fields from the AudioItem alone, with artist, album, year and comment empty,
 * then marks the info as loaded and shows dialog 2 in place of dialog 3.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323103_f9a7b920d1$18 implements Runnable {
	final Audioplayer_1591323103_f9a7b920d1 owner;
	final AudioItem item;
	
	Audioplayer_1591323103_f9a7b920d1$18(final Audioplayer_1591323103_f9a7b920d1 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audioplayer_1591323103_f9a7b920d1.access$5300(owner);
		// Here access$5500 runs before the fields are filled, unlike the TrackInfoCallback path,
		// which calls it after infoLoaded is set.
		Audioplayer_1591323103_f9a7b920d1.access$5500(owner);
		owner.title = item.title;

		owner. artist = "";
		owner. album = "";
		owner.year = "";
		owner.comment = "";
		owner.filePath = item.filePath;
		Audioplayer_1591323103_f9a7b920d1.access$5100(owner);
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
	
}
