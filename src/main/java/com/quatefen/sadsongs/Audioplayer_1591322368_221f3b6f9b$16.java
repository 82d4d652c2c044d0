/*
 * Forwards downloader callbacks for one AudioItem to the outer activity: track results go to
 * displayTrackResult, and a message is stored only when percentComplete is -3 or -1.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322368_221f3b6f9b$16 implements Downloader.AudioLoadListener {
    final Audioplayer_1591322368_221f3b6f9b outer;
    final AudioItem item;

    Audioplayer_1591322368_221f3b6f9b$16(Audioplayer_1591322368_221f3b6f9b outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public void onTrackResult(LoadResult result) {
      outer.displayTrackResult(item, result);
    }

    @Override
    public void onStatusMessage(String message, int percentComplete) {
      if (percentComplete == -3 || percentComplete == -1) {
        outer.statusMessage = message;
      }
    }
}
