/*
 * Fills the outer activity's track-info fields for one AudioItem and shows dialog 2 in place of
 * dialog 3. Artist, album and genre come from trackInfo, and are blank when it is null.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322368_221f3b6f9b$17 implements TrackInfoCallback {
    final Audioplayer_1591322368_221f3b6f9b outer;
    final AudioItem item;

    Audioplayer_1591322368_221f3b6f9b$17(Audioplayer_1591322368_221f3b6f9b outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public void onTrackInfoReady(TrackInfo trackInfo) {
      outer.removeDialog(3);
      outer.clearUI();
      outer.infoTitle = item.title;
      if (trackInfo != null) {
        outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
        outer.infoGenre = trackInfo.genre;
      } else {
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoDescription = item.description;
      // The fields are set before this and before showDialog, so the dialog is built from the new
      // values.
      outer.prepareDisplayDialog();
      outer.trackInfoShown = true;
      outer.stopProgressIndicator();
      outer.showDialog(2);
    }
}
