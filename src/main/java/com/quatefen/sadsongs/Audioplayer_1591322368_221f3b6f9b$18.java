/*
 * Shows dialog 2 for one AudioItem without fetched details: it removes dialog 3, stops the
 * progress indicator, takes the title and description from the item and blanks every other info
 * field.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591322368_221f3b6f9b$18 implements Runnable {
    final Audioplayer_1591322368_221f3b6f9b outer;
    final AudioItem item;

    Audioplayer_1591322368_221f3b6f9b$18(Audioplayer_1591322368_221f3b6f9b outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public void run() {
      outer.removeDialog(3);
      outer.clearUI();
      outer.stopProgressIndicator();
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoDescription = item.description;
      outer.prepareDisplayDialog();
      outer.trackInfoShown = true;
      outer.showDialog(2);
    }
}
