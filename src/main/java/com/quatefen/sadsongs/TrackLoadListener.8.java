/*
 * Hands each loaded track to the player together with the item captured at construction.
 */
package com.quatefen.sadsongs;

final class TrackLoadListener implements AudioLoader.LoadCallback {
        final Audioplayer_1591324075_40ae98b180 player;
    final AudioItem item;

        TrackLoadListener(Audioplayer_1591324075_40ae98b180 player, AudioItem item) {
      this.player = player;
      this.item = item;
    }

                @Override
                public final void onTrackLoaded(TrackResult result) { player.handleTrackLoaded(item, result); }

    @Override
    public final void onError(String message, int errorCode) {
      // Only codes -3 and -1 store the message as licenseUrl; any other error is ignored.
      if (errorCode == -3 || errorCode == -1)
        player.licenseUrl = message;
    }
  }
