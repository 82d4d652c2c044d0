/*
 * Passes Downloader load events to the Audioplayer. A successful load hands the result and this
 * item to completeItemAddition. An error only stores its message, and only for the listed codes.
 */
package com.quatefen.sadsongs;

final class ItemLoadListener implements Downloader.AudioLoadListener {
    final AudioItem item;
    final Audioplayer audioplayer;

    ItemLoadListener(
            Audioplayer ap, AudioItem i) {
        audioplayer = ap;
        item = i;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        audioplayer.completeItemAddition(item, result);
    }

    @Override
    public final void onError(String message, int what) {
        // Only these error codes keep their message.
        if ((what == -3) || 
        	(what == -1)) {
        	audioplayer.errorMessage = message;
        }

    }
}
