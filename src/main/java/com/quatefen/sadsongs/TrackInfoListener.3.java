/*
 * Callback that, when track info arrives, closes dialog 3, fills the player's track fields from
 * the item and the TrackInfo, refreshes the view, stops playback and opens dialog 2.
 */
package com.quatefen.sadsongs;

final class TrackInfoListener implements TrackInfoCallback {
        final Audioplayer_1591324075_40ae98b180 player;
    final AudioItem item;

        TrackInfoListener(Audioplayer_1591324075_40ae98b180 player, AudioItem item) {
      this.player = player;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      player.removeDialog(3);
      player.clearTrackInfo();
      player.trackTitle = item.title;
      // A null info gets the same result as TrackInfoFallback: artist, album and buy URL become
      // empty strings rather than null.
      if (info != null) {
        player.trackArtist = info.artist;
        player.trackAlbum = info.album;
        player.trackBuyUrl = info.buyUrl;
      } else {
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackBuyUrl = "";
      }
      player.trackExtraInfo = "";
      player.trackPath = item.path;
      player.refreshTrackView();
      player.trackDialogPending = true;
      player.stopPlayback();
      player.showDialog(2);
    }
  }
