/*
 * Runnable that opens the edit dialog for an item without track info: it closes dialog 3, stops
 * the lookup, blanks the title, artist, album and comment, takes the path and description from the
 * item, and shows dialog 2.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323587_cca74327db$18 implements java.lang.Runnable {
    final Audioplayer_1591323587_cca74327db outer;
    final AudioItem item;

    Audioplayer_1591323587_cca74327db$18(Audioplayer_1591323587_cca74327db owner, AudioItem param) {
        outer = owner;
        item = param;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.stopTrackInfoLookup();
        // Here prepareEditDialog runs before the fields are set and before editing becomes true,
        // whereas the track info callback prepares the dialog after setting them.
        outer.prepareEditDialog();

        outer.trackPath = item.path;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;

        outer.updateTrackFields();

        outer.editing = true;
        outer.showDialog(2);
    }

}
