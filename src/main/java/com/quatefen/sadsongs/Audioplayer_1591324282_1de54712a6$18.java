/*
 * Runs when track info is not used. It fills the owner's fields with only the item's title and
 * URL, leaves every other field blank, and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591324282_1de54712a6$18 implements Runnable {
    final Audioplayer_1591324282_1de54712a6 owner;
    final AudioItem item;

    Audioplayer_1591324282_1de54712a6$18(Audioplayer_1591324282_1de54712a6 audioplayer_1591324282_1de54712a6, AudioItem audioItem) {
        this.owner = audioplayer_1591324282_1de54712a6;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingRequest();
        // Controls are refreshed here, before trackInfoDialogShown is set to true, unlike the
        // callback version.
        this.owner.updatePlayerControls();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackUrl = this.item.url;
        this.owner.updateTrackInfoViews();
        this.owner.trackInfoDialogShown = true;
        this.owner.showDialog(2);
    }
}
