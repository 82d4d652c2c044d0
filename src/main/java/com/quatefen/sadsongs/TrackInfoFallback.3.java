/*
 * Runnable that fills the player's track fields from the AudioItem alone, with artist, album, buy
 * link and extra info set to empty strings, then opens dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoFallback implements Runnable {
        final Audioplayer_1591324075_40ae98b180 player;
    final AudioItem item;

        TrackInfoFallback(Audioplayer_1591324075_40ae98b180 player, AudioItem item) {
      this.player = player;
      this.item = item;
    }

                @Override
                public final void run() {
      player.removeDialog(3);
      player.clearTrackInfo();
      player.stopPlayback();
      player.trackTitle = item.title;
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackBuyUrl = "";
      player.trackExtraInfo = "";
      player.trackPath = item.path;
      player.refreshTrackView();
      // The flag is set before showDialog(2), so it is already true when the dialog is created.
      player.trackDialogPending = true;
      player.showDialog(2);
    }
  }
