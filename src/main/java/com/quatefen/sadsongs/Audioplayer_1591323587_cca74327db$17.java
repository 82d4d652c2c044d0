/*
 * Callback for a track info lookup that closes dialog 3, stops the lookup, fills the owner's track
 * fields from the returned info or blanks, and opens dialog 2 for editing.
 */
package com.quatefen.sadsongs;

final class Audioplayer_1591323587_cca74327db$17 implements TrackInfoCallback {
    final Audioplayer_1591323587_cca74327db outer;
    final AudioItem item;

    Audioplayer_1591323587_cca74327db$17(Audioplayer_1591323587_cca74327db owner, AudioItem param) {
        outer = owner;
        item = param;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.stopTrackInfoLookup();

        outer.trackPath = item.path;

        // A null result still opens the editor, with title, artist and album blank.
        if (trackInfo != null) {
            outer.trackTitle = trackInfo.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        // The comment is always cleared and the description always comes from the item, whatever
        // the lookup returned.
        outer.trackComment = "";
        outer.trackDescription = item.description;

        // The fields are pushed to the owner and editing is set before prepareEditDialog, so the
        // dialog is prepared from the new values.
        outer.updateTrackFields();

        outer.editing = true;
        outer.prepareEditDialog();
        outer.showDialog(2);
    }
}
