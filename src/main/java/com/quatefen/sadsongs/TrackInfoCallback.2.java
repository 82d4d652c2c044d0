/*
 * Listener for track info that closes dialog 3 and clears the owner's pending request. It copies
 * the item's title and description and the received counts into the owner, then formats the info,
 * refreshes the views and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoCallback implements TrackInfoListener {

    final Audioplayer_1591322973_a42a112d62 owner;

    final AudioItem item;

    TrackInfoCallback(Audioplayer_1591322973_a42a112d62 audiobook,
                      AudioItem item) {
        owner = audiobook;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1591322973_a42a112d62.clearTrackInfoRequest(owner);
        owner.trackTitle = item.title;
        // A null info still opens the dialog, with the title and description but blank counts.
        if(info != null) {
            owner.trackPlays = info.plays;
            owner.trackDownloads = info.downloads;
            owner.trackLikes = info.likes;
        } else {
            owner.trackPlays = "";
            owner.trackDownloads = "";
            owner.trackLikes = "";
        }
        owner.trackExtraInfo = "";
        owner.trackDescription = item.description;
        Audioplayer_1591322973_a42a112d62.formatTrackInfo(owner);
        owner.trackInfoShown = true;
        Audioplayer_1591322973_a42a112d62.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }
}
