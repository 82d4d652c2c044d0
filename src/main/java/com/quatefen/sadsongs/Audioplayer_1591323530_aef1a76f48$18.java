/*
 * Runnable tied to one AudioItem that removes dialog 3, swaps receivers, and shows dialog 2 with
 * only the item's title and location filled in, all other info fields set to empty strings.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323530_aef1a76f48$18 implements Runnable {
	final Audioplayer_1591323530_aef1a76f48 owner;
	final AudioItem item;
	
	Audioplayer_1591323530_aef1a76f48$18(Audioplayer_1591323530_aef1a76f48 activity, AudioItem ai) {
		this.owner = activity;
		item = ai;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unregisterMediaScannerReceiver();
		owner.unregisterAudioIntentReceiver();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
    	owner.infoAlbum = "";
	    owner.infoGenre = "";
	    owner.infoComment = "";
	    owner.infoLocation = item.location;
	    owner.registerTrackInfoBroadcastReceiver();
	    owner.trackInfoShown = true;
	    owner.showDialog(2);
	}
}
