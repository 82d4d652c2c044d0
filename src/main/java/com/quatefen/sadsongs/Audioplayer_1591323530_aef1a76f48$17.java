/*
 * Track-info callback tied to one AudioItem: it removes dialog 3, fills the owner's info fields
 * from the item and the TrackInfo, swaps the media scanner and audio receivers for the track-info
 * receiver, and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323530_aef1a76f48$17 implements TrackInfoCallback {
	final Audioplayer_1591323530_aef1a76f48 owner;
	final AudioItem item;
	
	Audioplayer_1591323530_aef1a76f48$17(Audioplayer_1591323530_aef1a76f48 activity, AudioItem ai) {
		this.owner = activity;
		item = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.unregisterMediaScannerReceiver();
		owner.infoTitle = item.title;
		
	    // A null info leaves artist, album and genre as empty strings, never null.
	    if (info != null) {
	    	owner.infoArtist = info.artist;
	    	owner.infoAlbum = info.album;
		    owner.infoGenre = info.genre;
	    } else {
	    	owner.infoArtist = "";
	    	owner.infoAlbum = "";
	    	owner.infoGenre = "";
	    }
	    
	    owner.infoComment = "";
	    owner.infoLocation = item.location;
	    owner.registerTrackInfoBroadcastReceiver();
	    owner.trackInfoShown = true;
	    owner.unregisterAudioIntentReceiver();
	    owner.showDialog(2);
	}
}
