/*
 * Download callback for one item: it passes a result to the owner's static onTrackInfoDownloaded
 * and keeps some error messages on the owner.
 */
package com.quatefen.sadsongs;

final class TrackInfoDownloadListener implements TrackInfoDownloader.LoadCallback {

    final Audioplayer_1591322973_a42a112d62 owner;

    final AudioItem item;

    TrackInfoDownloadListener(Audioplayer_1591322973_a42a112d62 audiobook,
                              AudioItem item) {
        owner = audiobook;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(TrackResult track) {
        Audioplayer_1591322973_a42a112d62.onTrackInfoDownloaded(owner, item, track);
    }

    @Override
    public final void onDownloadError(String error, int responseCode) {
        // Only codes -3 and -1 store the message; any other code leaves downloadError unchanged.
        if(responseCode == -3 || responseCode == -1) {
            owner.downloadError = error;
        }
    }
}
