/*
 * Track-info callback for one AudioItem. It dismisses dialog 3, clears the owner's pending
 * request, fills the owner's track fields from the item and the returned info, refreshes views and
 * controls, then shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324282_1de54712a6$17 implements TrackInfoCallback {
    final Audioplayer_1591324282_1de54712a6 owner;
    final AudioItem item;

    Audioplayer_1591324282_1de54712a6$17(Audioplayer_1591324282_1de54712a6 audioplayer_1591324282_1de54712a6, AudioItem audioItem) {
        this.owner = audioplayer_1591324282_1de54712a6;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearPendingRequest();
        this.owner.trackTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and year blank; the comment is
        // always blank.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackUrl = this.item.url;
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoDialogShown = true;
        this.owner.updatePlayerControls();
        this.owner.showDialog(2);
    }
}
