/*
 * Runnable that fills the Audioplayer's track fields for this item without any metadata lookup. It
 * closes dialog 3, stops the track-info task and takes the title and description from the item. It
 * blanks artist, album, genre and the extra message, marks the info ready and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class ItemLoadTask implements Runnable {
    final AudioItem item;
    final Audioplayer audioplayer;

    ItemLoadTask(Audioplayer ap, AudioItem i) {
        item = i;
        audioplayer = ap;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.removeTrackInfoTask();
        // Unlike ItemInfoCallback, this refreshes the duration before the track fields change and
        // before trackInfoReady is set.
        audioplayer.updateDuration();
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.extraMsg = "";
        audioplayer.trackDescription = item.description;
        audioplayer.showOrHideExtraMsg();
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
