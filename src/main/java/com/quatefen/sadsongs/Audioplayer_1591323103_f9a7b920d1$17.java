/*
 * Fills the owner's track fields once info for one AudioItem arrives: title comes from the item,
 * artist, album and year come from the result or become empty strings when it is null, and comment
 * is always cleared. Dialog 3 is removed first and dialog 2 is shown last.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323103_f9a7b920d1$17 implements TrackInfoCallback {
	final Audioplayer_1591323103_f9a7b920d1 owner;
	final AudioItem item;
	
	Audioplayer_1591323103_f9a7b920d1$17(final Audioplayer_1591323103_f9a7b920d1 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		
		Audioplayer_1591323103_f9a7b920d1.access$5300(owner);
		owner.title = item.title;
		if (null != result) {
			owner.artist = result.artist;
			owner.album = result.album;
			owner.year = result.year;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.year = "";
		}
		owner.comment = "";
		owner.filePath = item.filePath;
		// Called once title and filePath are set; infoLoaded is set before access$5500 runs.
		Audioplayer_1591323103_f9a7b920d1.access$5100(owner);
		owner.infoLoaded = true;
		Audioplayer_1591323103_f9a7b920d1.access$5500(owner);
		
		owner.showDialog(2);
	}
	
}
