/*
 * Runnable that closes dialog 3, clears the owner's pending track-info request, fills the owner's
 * track fields from the AudioItem alone, formats them, marks track info as shown and opens dialog
 * 2.
 */
package com.quatefen.sadsongs;

final class ShowTrackInfoTask implements java.lang.Runnable {

    final Audioplayer_1591322973_a42a112d62 owner;

    final AudioItem item;

    ShowTrackInfoTask(Audioplayer_1591322973_a42a112d62 audiobook,
                      AudioItem item) {
        owner = audiobook;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1591322973_a42a112d62.clearTrackInfoRequest(owner);
        Audioplayer_1591322973_a42a112d62.updateTrackInfoViews(owner);
        // Only the item is known here, so plays, downloads, likes and extra info are left blank.
        owner.trackTitle = item.title;
        owner.trackPlays = "";
        owner.trackDownloads = "";
        owner.trackLikes = "";
        owner.trackExtraInfo = "";
        owner.trackDescription = item.description;
        Audioplayer_1591322973_a42a112d62.formatTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
